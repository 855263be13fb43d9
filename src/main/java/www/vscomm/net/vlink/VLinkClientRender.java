package www.vscomm.net.vlink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import www.vscomm.net.common.VLinkFrameBuffer;

/**
 * One screen's end of a VLinkClient: it hands each frame the client receives to every frame
 * buffer added here that takes its tag, and tells the handler with MSG_FRAME_RECVED that frames
 * are waiting (one message until it is handled: the handler drains its buffers); it sends on the
 * link that was current when it was made. After destroy() it neither receives nor
 * sends (sends return -1), so threads that outlive the screen can still call it.
 */
public class VLinkClientRender implements VLinkClient.OnStreamRecvedListener {
    public static final int MSG_FRAME_RECVED = 73660922;

    private VLinkClient client;
    private Handler handler;
    private final ArrayList<VLinkFrameBuffer> buffers = new ArrayList<>();
    private int cs;
    private boolean destroyed = false;

    public VLinkClientRender(VLinkClient client, Handler handler) {
        this.client = client;
        this.handler = handler;
        // Holds a reference on the link that is current now (screens are opened on a connected
        // device, and finish when it disconnects); sends go on that link.
        cs = client.newInterface();
        client.addOnStreamRecvedListener(this);
    }

    public synchronized void addFrameBuffer(VLinkFrameBuffer fb) {
        if (!buffers.contains(fb)) buffers.add(fb);
    }

    public synchronized void removeFrameBuffer(VLinkFrameBuffer fb) {
        buffers.remove(fb);
    }

    @Override
    public void OnStreamRecved(int cs, VLinkFrameBuffer.Frame frame) {
        boolean stored = false;
        synchronized (this) {
            if (destroyed) return;
            for (VLinkFrameBuffer fb : buffers) {
                if (fb.in(frame)) stored = true;
            }
        }
        if (stored && !handler.hasMessages(MSG_FRAME_RECVED))
            handler.sendEmptyMessage(MSG_FRAME_RECVED);
    }

    public int sendJson(JSONObject json) {
        return sendJson(VLinkClient.TAGID_JSON, json);
    }

    public int sendJson(byte tag, JSONObject json) {
        if (destroyed) return -1;
        return client.send(cs, tag, json);
    }

    public int send(byte tag, byte[] buf, int len) {
        if (destroyed) return -1;
        return client.send(cs, tag, buf, 0, len);
    }

    public void startVideoStream(int v) throws JSONException {
        sendJson(VLinkCommand.startRealVideo(v));
    }

    public void startVideoStream(int channel, int v) throws JSONException {
        sendJson(VLinkCommand.startRealVideo(channel, v));
    }

    public synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;
        client.removeOnStreamRecvedListener(this);
        buffers.clear();
        if (cs != 0) client.releaseInterface(cs);
    }
}
