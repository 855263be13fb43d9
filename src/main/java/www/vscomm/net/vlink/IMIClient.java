package www.vscomm.net.vlink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import www.VlinkApp.VDevice;
import www.vscomm.net.common.VLinkFrameBuffer;

/**
 * Link to an IOT door gateway ("IM..." cids), carried by a VLinkClient: JSON requests and replies
 * on tag 0x90. Each request gets the next serial number as "SN" (tx_sn is the last one sent).
 * Registered handlers get the link's events (VLinkClient.MSG_CONNECTED, MSG_DISCONNECTED,
 * MSG_STS_OFFLINE, 0x101 status changed, ...) and MSG_JSON_RECVED with the bytes of each JSON the door sends in
 * msg.obj. device.connected and device.linkStatus follow the link, as VDevice does for VLink
 * devices.
 */
public class IMIClient {
    private static final String TAG = "IMIClient";
    public static final int MSG_JSON_RECVED = 950110;

    public VDevice.Device device;
    public boolean userConnected = true;
    public String str_cid;
    public int tx_sn = 0;

    private VLinkClient link;
    private VLinkClientRender render;
    private VLinkFrameBuffer jsonFrame;
    private Handler linkHandler;
    private final ArrayList<Handler> handlers = new ArrayList<>();

    public IMIClient(Context context, String cid, String pwd) {
        str_cid = cid;
        // The phone introduces itself to the door with its Android id.
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        link = new VLinkClient(cid, pwd, uuid == null ? "" : uuid);
        linkHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                linkMessage(msg);
            }
        };
        link.registerEventHandle(linkHandler);
    }

    private void linkMessage(Message msg) {
        switch (msg.what) {
            case VLinkClient.MSG_CONNECTED:
                device.connected = true;
                if (render != null) render.destroy();
                render = new VLinkClientRender(link, linkHandler);
                jsonFrame = new VLinkFrameBuffer(8, new byte[]{VLinkClient.TAGID_JSON});
                render.addFrameBuffer(jsonFrame);
                link.sendMsgEvent();
                break;
            case VLinkClient.MSG_DISCONNECTED:
                device.connected = false;
                if (render != null) render.destroy();
                render = null;
                link.sendMsgEvent();
                break;
            case VLinkClient.MSG_CLIENT_IDLE:
                if (userConnected) {
                    device.linkStatus = 2;
                    link.connectEnable(1);
                    link.sendMsgEvent();
                }
                break;
            case VLinkClient.MSG_STS_OFFLINE:
                device.linkStatus = 10000002;
                link.sendMsgEvent();
                break;
            case VLinkClient.MSG_STS_ONLINE:
                device.linkStatus = 7;
                link.sendMsgEvent();
                break;
            case VLinkClient.MSG_STS_PWDERROR:
                device.linkStatus = 10000001;
                link.sendMsgEvent();
                break;
            case VLinkClientRender.MSG_FRAME_RECVED:
                for (VLinkFrameBuffer.Frame f; jsonFrame != null && (f = jsonFrame.get()) != null; jsonFrame.free())
                    jsonRecved(f);
                break;
            default:
                break;
        }
    }

    private void jsonRecved(VLinkFrameBuffer.Frame f) {
        byte[] json = new byte[f.size];
        System.arraycopy(f.buffer, 0, json, 0, f.size);
        try {
            JSONObject obj = new JSONObject(new String(json));
            if ("ConnectUUID".equals(obj.optString("RES"))) {
                device.linkStatus = 9;
                link.sendMsgEvent();
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "not JSON: " + e);
            return;
        }
        synchronized (this) {
            for (Handler h : handlers)
                h.obtainMessage(MSG_JSON_RECVED, json).sendToTarget();
        }
    }

    public void registerEventHandle(Handler handler) {
        synchronized (this) {
            if (!handlers.contains(handler)) handlers.add(handler);
        }
        link.registerEventHandle(handler);
    }

    public void unRegisterEventHandle(Handler handler) {
        synchronized (this) {
            handlers.remove(handler);
        }
        link.unRegisterEventHandle(handler);
    }

    /** Stamps the next SN into the request and sends it; false when the door is not linked. */
    public boolean send(JSONObject json) {
        try {
            json.put("SN", ++tx_sn);
        } catch (JSONException e) {
            return false;
        }
        return resend(json);
    }

    /** Sends the request again as it is (same SN), so the door can tell it is a repeat. */
    public boolean resend(JSONObject json) {
        VLinkClientRender r = render;
        return r != null && r.sendJson(json) > 0;
    }

    /** Links again if the link is down. */
    public void reconnect() {
        userConnected = true;
        if (!device.connected)
            link.connectEnable(1);
    }

    public void destroy() {
        userConnected = false;
        link.connectEnable(0);
        if (render != null) render.destroy();
        render = null;
        link.unRegisterEventHandle(linkHandler);
        link.destroy();
    }
}
