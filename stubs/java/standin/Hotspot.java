package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a new device's own Wi-Fi hotspot (a "SmartDoor..." network) while the app sets it
 * up: the device's config service on UDP port 8009 of the hotspot address, which the app's
 * VLinkWifiConfig (and DeviceConfig through it) reaches at the system property "device.ap.ip"
 * (tests point it at this machine, 127.0.0.1). It answers the JSON requests:
 * {"REQ":"GetConfig"} with {"Dev":{"cid","DevType"}}; {"REQ":"SetConfig","Net":{"Wifi":{"ssid",
 * "bssid","psk","dhcp"},"p2ppwd","TMOffset"}} keeps the home network and the new device password;
 * {"REQ":"WifiConnect"} joins the home network, after which the device is on line with that
 * password (an SSUDP or VLink device stand-in, by its cid as VDevice routes it). One hotspot is
 * up at a time; {@link #received()} and {@link #net()} tell what the app sent.
 */
public final class Hotspot {
    public static final int PORT = 8009;
    private static Hotspot current;

    public final String cid;
    private final int devType;
    private final DatagramSocket sock;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile JSONObject net;

    /** Brings up the hotspot of a new device (the one before, if any, goes down). */
    public static synchronized Hotspot start(String cid, int devType) throws IOException {
        if (current != null)
            current.stop();
        current = new Hotspot(cid, devType);
        return current;
    }

    private Hotspot(String cid, int devType) throws IOException {
        this.cid = cid;
        this.devType = devType;
        sock = new DatagramSocket(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("device.ap.ip", "127.0.0.1")), PORT));
        Thread t = new Thread(this::serve, "Hotspot " + cid);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        sock.close();
    }

    /** The REQ of each request, in order. */
    public List<String> received() {
        return received;
    }

    /** The "Net" object of the last good SetConfig, or null. */
    public JSONObject net() {
        return net;
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
                byte[] out = answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))
                        .toString().getBytes(StandardCharsets.UTF_8);
                sock.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException | JSONException e) {
                // a closed socket ends the loop; a request that is not JSON gets no answer
            }
        }
    }

    private JSONObject answer(String text) throws JSONException {
        JSONObject req = new JSONObject(text);
        String what = req.optString("REQ");
        received.add(what);
        JSONObject res = new JSONObject().put("RES", what);
        switch (what) {
            case "GetConfig":
                return res.put("Errorcode", 0).put("Dev", new JSONObject().put("cid", cid).put("DevType", devType));
            case "SetConfig":
                JSONObject n = req.optJSONObject("Net");
                boolean ok = n != null && n.optJSONObject("Wifi") != null
                        && n.getJSONObject("Wifi").optString("ssid").length() > 0 && n.optString("p2ppwd").length() > 0;
                if (ok)
                    net = n;
                return res.put("Errorcode", ok ? 0 : 1);
            case "WifiConnect":
                if (net == null)
                    return res.put("Errorcode", 1);
                joinNetwork(cid, net.getString("p2ppwd"));
                return res.put("Errorcode", 0);
            default:
                return res.put("Errorcode", -1);
        }
    }

    /** The set-up device on the home network: on line with its new password, by cid as VDevice routes it. */
    static void joinNetwork(String cid, String pwd) {
        char c = cid.charAt(1);
        if (cid.startsWith("T") || (cid.startsWith("D") && c >= '5' && c <= '9'))
            VLinkDevice.add(cid, pwd);
        else
            SsudpDevice.add(cid, pwd);
    }
}
