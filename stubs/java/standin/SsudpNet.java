package standin;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import www.glinkwin.com.glink.ssudp.ClientConfig;

/**
 * Stands in for the SSUDP part of libssudp (the natives of SSUDPClient): clients, stream links,
 * datagrams and link events, reaching devices through {@link Devices}. A client handle and a link
 * handle are small ints (0 = none). Link events are 8 bytes (int32 length 4, int32 status, both
 * little-endian) with the statuses SSUDPClient reads: 0 offline, 1 changed (ask the link stage),
 * 7 password error; each is posted once per change of state.
 */
public final class SsudpNet {
    private SsudpNet() {
    }

    /** How long a failed connect takes (looking for the device) before it gives up. */
    private static final int CONNECT_TRY_MS = 300;
    /** How long a read waits for data before it answers 0. */
    private static final int RECV_WAIT_MS = 40;
    private static final int UDP_WAIT_MS = 20;

    private static final int EV_OFFLINE = 0;
    private static final int EV_CHANGED = 1;
    private static final int EV_PWD_ERROR = 7;
    /** Link stage of a ready link, as ssudpGetLinkSts reports it (>= 9 ready). */
    private static final int STAGE_READY = 9;

    private static final class Client {
        String cid = "";
        String pwd = "";
        int linkStage;
        int loginDate;
        /** Last status posted, -1 none yet. */
        int state = -1;
        final ArrayDeque<Integer> events = new ArrayDeque<>();
        Link link;

        void post(int status) {
            if (state != status) {
                state = status;
                events.add(status);
            }
        }
    }

    private static final class Link {
        int id;
        Client client;
        Devices.SsudpLink dev;
    }

    private static final Map<Integer, Client> clients = new HashMap<>();
    private static final Map<Integer, Link> links = new HashMap<>();
    private static int nextClient = 1;
    private static int nextLink = 1;

    private static synchronized Client client(int gobj) {
        return clients.get(gobj);
    }

    private static synchronized Link link(int id) {
        return links.get(id);
    }

    /** cfg is the app's ClientConfig: the device's cid and password are its strcid and strpwd. */
    public static synchronized int newClient(ClientConfig cfg) {
        Client c = new Client();
        c.cid = cfg.strcid;
        c.pwd = cfg.strpwd;
        int id = nextClient++;
        clients.put(id, c);
        return id;
    }

    /** The phone's address and route: the stand-in network only checks the handle. */
    public static synchronized int setRoute(int gobj, int ip, int gateway, int netmask) {
        Client c = clients.get(gobj);
        return c == null ? -1 : 0;
    }

    /** Links to the client's device: a link handle, or 0 when the device can't be reached. */
    public static int connect(int gobj) {
        Client c = client(gobj);
        if (c == null)
            return 0;
        String cid, pwd;
        synchronized (SsudpNet.class) {
            if (c.link != null)
                return 0;
            cid = c.cid;
            pwd = c.pwd;
        }
        Object o = Devices.lookup(cid);
        Devices.SsudpHost host = o instanceof Devices.SsudpHost ? (Devices.SsudpHost) o : null;
        if (host != null && !host.checkPassword(pwd)) {
            synchronized (SsudpNet.class) {
                c.post(EV_PWD_ERROR);
            }
            return 0;
        }
        Devices.SsudpLink dev = host == null ? null : host.connect();
        if (dev == null) {
            sleep(CONNECT_TRY_MS);
            synchronized (SsudpNet.class) {
                c.linkStage = 0;
                c.post(EV_OFFLINE);
            }
            return 0;
        }
        synchronized (SsudpNet.class) {
            if (clients.get(gobj) != c) {
                dev.close();
                return 0;
            }
            Link l = new Link();
            l.id = nextLink++;
            l.client = c;
            l.dev = dev;
            links.put(l.id, l);
            c.link = l;
            c.linkStage = STAGE_READY;
            c.loginDate = (int) (System.currentTimeMillis() / 1000);
            c.post(EV_CHANGED);
            return l.id;
        }
    }

    public static int disconnect(int id) {
        Link l;
        synchronized (SsudpNet.class) {
            l = links.remove(id);
            if (l == null)
                return -1;
            if (l.client.link == l) {
                l.client.link = null;
                l.client.linkStage = 0;
                // the app shows the drop as offline by itself
                l.client.state = EV_OFFLINE;
            }
        }
        l.dev.close();
        return 0;
    }

    public static int send(int id, byte[] buf, int len) {
        Link l = link(id);
        if (l == null)
            return -1;
        return l.dev.send(Arrays.copyOf(buf, Math.max(0, Math.min(len, buf.length))));
    }

    /** Stream bytes read (> 0), 0 when none came in a short wait, -1 when the link is gone. */
    public static int recv(int id, byte[] buf, int off, int len) {
        Link l = link(id);
        return l == null ? -1 : l.dev.recv(buf, off, len, RECV_WAIT_MS);
    }

    /** One datagram of the client's link: its length, 0 when none came, -1 for a closed client. */
    public static int udpRecv(int gobj, byte[] buf, int len) {
        Client c = client(gobj);
        if (c == null)
            return -1;
        Link l;
        synchronized (SsudpNet.class) {
            l = c.link;
        }
        if (l == null) {
            sleep(UDP_WAIT_MS);
            return 0;
        }
        return Math.max(0, l.dev.recvDatagram(buf, len, UDP_WAIT_MS));
    }

    /** Copies the next link event into buf: 8, or 0 when there is none. */
    public static synchronized int getEvent(int gobj, byte[] buf, int len) {
        Client c = clients.get(gobj);
        if (c == null || c.events.isEmpty() || len < 8 || buf.length < 8)
            return 0;
        int status = c.events.poll();
        putInt(buf, 0, 4);
        putInt(buf, 4, status);
        return 8;
    }

    public static synchronized int linkStatus(int gobj) {
        Client c = clients.get(gobj);
        return c == null ? 0 : c.linkStage;
    }

    public static synchronized int loginDate(int gobj) {
        Client c = clients.get(gobj);
        return c == null ? 0 : c.loginDate;
    }

    /** The link's mode (sent with the video start); -1 without a link. */
    public static synchronized int linkMode(int gobj) {
        Client c = clients.get(gobj);
        return c == null || c.link == null ? -1 : 0;
    }

    public static int close(int gobj) {
        Link l;
        synchronized (SsudpNet.class) {
            Client c = clients.remove(gobj);
            if (c == null)
                return -1;
            l = c.link;
        }
        if (l != null)
            disconnect(l.id);
        return 0;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
