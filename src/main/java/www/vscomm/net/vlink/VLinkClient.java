/*
 * Wraps one client object of the native ssudp library and links it to Android Handlers. The
 * constructor creates the native object from a cid, password and uuid. onEvent turns native event
 * codes into messages on an internal Handler, whose handleMessage updates connection state on that
 * Handler's thread and then either passes copies of the event to registered Handlers or parses
 * incoming bytes into frames for registered stream listeners. Outgoing data goes through the send
 * overloads, which cut a payload into packets with a 5-byte header sized to the connection's
 * packet size. The fields vlinkCs, vlinkConnected and vlinkTxRxEnable are written by handleMessage
 * and read by send, isConnected and triggerEvent.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.glinkwin.com.glink.Login.PhoneCountry;
import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkClient {
    private final String TAG=VLinkClient.class.getSimpleName();
    /**
     * Event codes received by onEvent as ev: non-negative values report progress, data or host
     * status and negative values report failures. Only some of them become messages.
     */
    private final int VLINK_EVENT_DATA = 0;
    private final int VLINK_EVENT_CONNECT = 1;
    private final int VLINK_EVENT_TRY_CONNECT = 2;
    private final int VLINK_EVENT_NEW_CS = 3;
    private final int VLINK_EVENT_BUFFER_FULL = 4;
    private final int VLINK_EVENT_BUFFER_VALUED = 5;
    private final int VLINK_EVENT_HOST_ONLINE = 6;
    private final int VLINK_EVENT_HOST_OFFLINE = 7;

    private final int VLINK_EVENT_IDLE = 20;

    private final int VLINK_EVENT_DISCONNECT = -1;
    private final int VLINK_EVENT_REMOTE_MEMORY_ERROR = -2;
    private final int VLINK_EVENT_LOCAL_MEMORY_ERROR = -3;
    private final int VLINK_EVENT_NOTCONNECT = -4;
    private final int VLINK_EVENT_PWD_ERROR = -10;
    private final int VLINK_EVENT_CONNECT_FULL = -11;
    /**
     * Number of slots in mOnStreamRecvedListener; once all are taken, addOnStreamRecvedListener
     * logs and drops further listeners.
     */
    private final int MAX_CALLBACK = 6;

    public boolean userConnected = true;

    public String str_cid;
    private String str_pwd;
    private String str_uuid;

    public VDevice.Device device;

    /**
     * Native handle returned by vlinkClientCreate; setNetInfo treats 0 as no object.
     */
    private int vlinkObj;
    /**
     * Handle of the current connection, taken from MSG_CONNECTED. send, releaseInterface,
     * triggerEvent and the MSG_DATA filter compare against it, and a disconnect does not clear it.
     */
    private int vlinkCs;
    /**
     * Largest packet vlinkSend accepts on vlinkCs, header included; send sizes its buffer and
     * chunks from it.
     */
    private int vlinkPacketSize;
    /**
     * Set on connect and cleared on disconnect or a negative send result; send refuses to run
     * while it is false.
     */
    private boolean vlinkConnected;
    /**
     * Becomes true only when the first data arrives on vlinkCs, so isConnected stays false between
     * connect and first data.
     */
    private boolean vlinkTxRxEnable;
    /**
     * Frame parser shared by every MSG_DATA delivery; it keeps its parse state across calls.
     */
    private VLinkFrameBuffer baseFrame;

    static {
        System.loadLibrary("ssudp");
    }

    /**
     * Guard for globalInit: the native global init runs only while this is not 512.
     */
    private static int vlinkMaxClient = 0;

    private native int vlinkClientCreate(byte cid[], byte pwd[], byte uuid[], int txbuff, int rxbuff);
    private native void vlinkDestroy(int obj);
    private native int vlinkSend(int cs, byte buf[], int len, int addr);
    private native int vlinkClose(int cs);
    private native int vlinkConnect(int c, int endis);
    private native int vlinkRetain(int cs);
    private native int vlinkRelease(int cs);
    private native int vlinkGetPacketSize(int cs);
    private native void vlinkSetNetInfo(int obj, int netRate, int netDelay);

    private static native int vlinkGlobalInit(int maxClient, int countryCode);

    public VLinkClient(String cid, String pwd, String uuid) {
        this.baseFrame = new VLinkFrameBuffer(8,null);
        this.baseFrame.newParse();
        this.str_cid = cid;
        this.str_uuid = uuid;
        Log.e("@@TEST==>",cid+" "+uuid);
        this.vlinkPacketSize = 0;
        this.vlinkConnected = false;
        this.vlinkTxRxEnable = false;
        // The tx and rx buffer sizes passed to the native object are 131072 and 1048576 bytes.
        this.vlinkObj = this.vlinkClientCreate(cid.getBytes(), pwd.getBytes(), uuid.getBytes(), 1024*128, 1024*1024);
        // A Handler built with no arguments binds to the Looper of the constructing thread, so
        // every state change below runs on that thread, and that thread must have a Looper.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_CONNECTED:
                        VLinkClient.this.vlinkConnected = true;
                        VLinkClient.this.vlinkCs = msg.arg1;
                        // The packet size must be read before the send on the next line, because
                        // send sizes its buffer from it.
                        VLinkClient.this.vlinkPacketSize = VLinkClient.this.vlinkGetPacketSize(VLinkClient.this.vlinkCs);
                        try {
                            // The ConnectUUID request goes out as the first JSON packet, before
                            // registered Handlers hear about the connection.
                            VLinkClient.this.send(VLinkClient.this.vlinkCs, VLinkCommand.uuid(VLinkClient.this.str_uuid));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A fresh message is used so eventHandle can set arg1 to this connection's
                        // handle and copy it to each registered Handler.
                        Message message = obtainMessage();
                        message.what = MSG_CONNECTED;
                        eventHandle(message, msg.arg1);
                        break;
                    case MSG_DATA:
                        // Data from any other connection handle is dropped. The first accepted
                        // packet switches isConnected to true.
                        if (msg.arg1 != VLinkClient.this.vlinkCs) return;
                        if (!VLinkClient.this.vlinkTxRxEnable) {
                            VLinkClient.this.vlinkTxRxEnable = true;
                        }
                        byte bytes[] = msg.getData().getByteArray("netdata");
                        streamRecvedListener(bytes, bytes.length);
                        break;
                    case MSG_TICKS:

                        break;
                    case MSG_CLIENT_IDLE:
                        message = obtainMessage();
                        message.what = MSG_CLIENT_IDLE;
                        // Idle, online and offline events are forwarded with the native object
                        // handle in arg1, not the handle that came with the event.
                        eventHandle(message, VLinkClient.this.vlinkObj);
                        Log.e(TAG, "MSG_CLIENT_IDLE:" + VLinkClient.this.vlinkObj);

                        break;
                    case MSG_DISCONNECTED:
                        // Only a disconnect of the current connection clears the flags and
                        // notifies Handlers. Any disconnected handle is still released and closed
                        // below.
                        if (VLinkClient.this.vlinkCs == msg.arg1) {
                            VLinkClient.this.vlinkTxRxEnable = false;
                            VLinkClient.this.vlinkConnected = false;
                            message = obtainMessage();
                            message.what = MSG_DISCONNECTED;
                            eventHandle(message, msg.arg1);
                        }
                        // For a handle other than vlinkCs, releaseInterface returns -1 without
                        // calling native code, so only vlinkClose runs for it.
                        releaseInterface(msg.arg1);
                        VLinkClient.this.vlinkClose(msg.arg1);
                        break;
                    case MSG_STS_ONLINE:
                        message = obtainMessage();
                        message.what = MSG_STS_ONLINE;
                        eventHandle(message, VLinkClient.this.vlinkObj);
                        break;
                    case MSG_STS_OFFLINE:
                        message = obtainMessage();
                        message.what = MSG_STS_OFFLINE;
                        eventHandle(message, VLinkClient.this.vlinkObj);
                        break;
                    case MSG_STS_PWDERROR:
                        message = obtainMessage();
                        message.what = MSG_STS_PWDERROR;
                        eventHandle(message, msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private OnStreamRecvedListener mOnStreamRecvedListener[] = new OnStreamRecvedListener[MAX_CALLBACK];

    public interface OnStreamRecvedListener {
        public void OnStreamRecved(int cs, VLinkFrameBuffer.Frame frame);
    }

    /**
     * One pass both rejects a listener already present and remembers the highest empty slot. For
     * example, with slots 0 and 3 empty the listener goes into slot 3.
     */
    public void addOnStreamRecvedListener(OnStreamRecvedListener l) {
        int i, index = MAX_CALLBACK;
        synchronized (this) {
            for (i = 0; i < MAX_CALLBACK; i++) {
                if (mOnStreamRecvedListener[i] == l) return;
                if (mOnStreamRecvedListener[i] == null) index = i;
            }

            if (i == MAX_CALLBACK && index == MAX_CALLBACK) {
                Log.e(TAG, "addOnStreamRecvedListener full");
                return;
            }

            mOnStreamRecvedListener[index] = l;
        }
    }

    /**
     * Clears every slot holding l; removing a listener that is not present does nothing.
     */
    public void removeOnStreamRecvedListener(OnStreamRecvedListener l) {
        int i;
        synchronized (this) {
            for (i = 0; i < MAX_CALLBACK; i++) {
                if (mOnStreamRecvedListener[i] == l) {
                    mOnStreamRecvedListener[i] = null;
                }
            }
        }
    }

    /**
     * parse returns the number n of frames it placed in baseFrameArray. Each listener, in slot
     * order, then receives all n frames tagged with the current vlinkCs.
     */
    private void streamRecvedListener(byte data[], int len) {
        int n = this.baseFrame.parse(data,len);
        for (int i = 0; i < MAX_CALLBACK; i++) {
            if (mOnStreamRecvedListener[i] != null) {
                for(int j = 0;j < n;j++){
                    mOnStreamRecvedListener[i].OnStreamRecved(this.vlinkCs,this.baseFrame.baseFrameArray.get(j));
                }
            }
        }
    }

    private ArrayList<Handler> handlerArrayList = new ArrayList<>();

    /**
     * arg1 of msg is overwritten with cs, then each registered Handler gets its own copy, so one
     * Handler consuming its message does not affect the others.
     */
    private void eventHandle(Message msg, int cs) {
        msg.arg1 = cs;
        for (Handler handler : this.handlerArrayList) {
            Message m = handler.obtainMessage();
            m.copyFrom(msg);
            handler.sendMessage(m);
        }
    }

    /**
     * Registering the same Handler twice has no effect; each Handler gets one copy per event.
     */
    public void registerEventHandle(Handler handler) {
        synchronized (this) {
            if (!this.handlerArrayList.contains(handler)) {
                this.handlerArrayList.add(handler);
            }
        }
    }

    public void unRegisterEventHandle(Handler handler) {
        synchronized (this) {
            if (this.handlerArrayList.contains(handler)) {
                this.handlerArrayList.remove(handler);
            }
        }
    }

    /**
     * Answers a state query for one Handler. The message reports connected only after data has
     * arrived, and arg1 still holds the last connection's handle after a disconnect.
     */
    public void triggerEvent(Handler handler) {
        Message m = handler.obtainMessage();
        m.arg1 = this.vlinkCs;
        if (isConnected()) {
            m.what = MSG_STS_CONNECTED;
        } else {
            m.what = MSG_STS_DISCONNECTED;
        }
        handler.sendMessage(m);
    }

    /**
     * Calls after the first find vlinkMaxClient already at 512 and skip the native init. The local
     * country code from PhoneCountry is passed with the client limit.
     */
    public static void globalInit(Context context) {
        if(vlinkMaxClient!=512){
            vlinkMaxClient = 512;
            int code = PhoneCountry.getLocalCode(context);
            VLinkClient.vlinkGlobalInit(VLinkClient.vlinkMaxClient,code);
        }
    }

    /**
     * Adds a reference to the current connection and returns its handle, or 0 when the native
     * retain returns -1. Pair each success with releaseInterface.
     */
    public int newInterface() {
        synchronized (this) {
            if (this.vlinkRetain(vlinkCs) == -1) return 0;
        }
        return vlinkCs;
    }

    /**
     * Returns -1 for a handle that is not the current connection; otherwise returns the native
     * release result.
     */
    public int releaseInterface(int cs) {
        synchronized (this) {
            if (cs != vlinkCs) return -1;
            return VLinkClient.this.vlinkRelease(vlinkCs);
        }
    }

    public int destroy() {
        this.vlinkDestroy(this.vlinkObj);
        return 0;
    }

    /**
     * endis is passed unchanged to vlinkConnect on the client object, not on a connection handle.
     */
    public int connectEnable(int endis) {
        return vlinkConnect(vlinkObj, endis);
    }

    /**
     * Posts a bare message with what 0x101 and no arguments to each registered Handler.
     */
    public void sendMsgEvent() {
        synchronized (this) {
            for (int i = 0; i < handlerArrayList.size(); i++) {
                Message msg = handlerArrayList.get(i).obtainMessage();
                msg.what = 0x101;
                handlerArrayList.get(i).sendMessage(msg);
            }
        }
    }

    /**
     * Tag byte used by send(int, JSONObject) for JSON payloads.
     */
    public static final byte TAGID_JSON = (byte) 0x90;

    /**
     * Message codes posted by onEvent to the internal Handler and forwarded to registered
     * Handlers. MSG_STS_CONNECTED and MSG_STS_DISCONNECTED come only from triggerEvent.
     */
    public final static int MSG_CONNECTED = 990102;
    public final static int MSG_DISCONNECTED = 990103;
    public final static int MSG_DATA = 990106;
    public final static int MSG_TICKS = 990105;
    public final static int MSG_STS_CONNECTED = 990110;
    public final static int MSG_STS_DISCONNECTED = 990111;
    public final static int MSG_STS_OFFLINE = 990112;
    public final static int MSG_STS_ONLINE = 990113;
    public final static int MSG_STS_PWDERROR = 990114;

    public final static int MSG_CLIENT_IDLE = 990109;

    private Handler handler;


    /**
     * Each forwarded event is posted to the internal Handler with arg1 set to cs and handled later
     * on that Handler's thread. Data travels as the "netdata" byte array in a Bundle. Events
     * without a case body are ignored, and the return value is 0 in every case.
     */
    private int onEvent(int cs, int ev, byte dat[], int len) {
        switch (ev) {
            case VLINK_EVENT_DATA:
                Message msg = this.handler.obtainMessage();
                Bundle bundle = new Bundle();
                // Only dat is stored, not len. The MSG_DATA handler parses bytes.length bytes, so
                // dat must hold exactly the received data.
                bundle.putByteArray("netdata", dat);
                msg.setData(bundle);
                msg.arg1 = cs;
                msg.what = MSG_DATA;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_CONNECT:
                msg = this.handler.obtainMessage();
                msg.what = MSG_CONNECTED;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_TRY_CONNECT:

                break;

            case VLINK_EVENT_NEW_CS:
                Log.e("onEvent", "VLINK_EVENT_NEW_CS");
                // A new connection handle is retained at once, before any Handler message is
                // posted.
                this.vlinkRetain(cs);
                break;

            case VLINK_EVENT_BUFFER_FULL:

                break;

            case VLINK_EVENT_BUFFER_VALUED:

                break;

            case VLINK_EVENT_HOST_ONLINE:
                msg = this.handler.obtainMessage();
                msg.what = MSG_STS_ONLINE;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_HOST_OFFLINE:
                Log.e("onEvent", "VLINK_EVENT_HOST_OFFLINE");
                msg = this.handler.obtainMessage();
                msg.what = MSG_STS_OFFLINE;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_IDLE:
                Log.e("onEvent", "VLINK_EVENT_IDLE");
                msg = this.handler.obtainMessage();
                msg.what = MSG_CLIENT_IDLE;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_DISCONNECT:
                msg = this.handler.obtainMessage();
                msg.what = MSG_DISCONNECTED;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_REMOTE_MEMORY_ERROR:

                break;

            case VLINK_EVENT_LOCAL_MEMORY_ERROR:

                break;

            case VLINK_EVENT_NOTCONNECT:

                break;

            case VLINK_EVENT_PWD_ERROR:
                Log.e("onEvent", "VLINK_EVENT_PWD_ERROR");
                msg = this.handler.obtainMessage();
                msg.what = MSG_STS_PWDERROR;
                msg.arg1 = cs;
                this.handler.sendMessage(msg);
                break;

            case VLINK_EVENT_CONNECT_FULL:

                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Writes a 5-byte header at offset of: the tag, mid written from of+1, and len written from
     * of+3. Returns of + 5, where the payload starts.
     */
    private int packet(byte dat[], int of, byte tag, short mid, short len, byte fin) {
        dat[of] = tag;
        JCType.short2byte(mid, dat, of + 1);
        // The fin flag is ORed into bit 7 of the byte at of+2, after mid has been written there.
        dat[of + 2] |= (byte) (fin << 7);
        JCType.short2byte(len, dat, of + 3);

        return (of + 5);
    }

    public int send(int cs, byte tag, String jdat) {
        return this.send(cs, tag, jdat.getBytes());
    }

    public int send(int cs, JSONObject jObj) {
        return this.send(cs, TAGID_JSON, jObj.toString().getBytes());
    }

    public int send(int cs, byte tag, JSONObject jObj) {
        return this.send(cs, tag, jObj.toString().getBytes());
    }

    /**
     * Sends len bytes from buf, starting at off, as numbered chunks of at most vlinkPacketSize - 5
     * bytes; only the last chunk has fin set. With a packet size of 1024 and len 2500, the chunks
     * are 1019 (mid 0), 1019 (mid 1) and 462 (mid 2, fin). With len 0 nothing is sent and 0 is
     * returned.
     */
    public int send(int cs, byte tag, byte buf[], int off, int len) {

        // Refuses with -1 when there is no connection, the link is down, or cs is not the current
        // connection.
        if (this.vlinkCs == 0 || !this.vlinkConnected || cs != this.vlinkCs) return -1;

        int step = 0, rc = 0;
        byte dat[] = new byte[this.vlinkPacketSize];
        short mid;

        for (mid = 0; step < len; mid++) {
            int _len = len - step;
            if (_len > (this.vlinkPacketSize - 5)) {
                _len = (this.vlinkPacketSize - 5);
                this.packet(dat, 0, tag, mid, (short) _len, (byte) 0);
            } else {
                this.packet(dat, 0, tag, mid, (short) _len, (byte) 0x01);
            }
            System.arraycopy(buf, (step + off), dat, 5, _len);
            rc = this.vlinkSend(this.vlinkCs, dat, _len + 5, 0);

            // A zero or negative send result stops the remaining chunks; the caller gets that
            // result.
            if (rc <= 0) break;

            // step advances by a full payload even after the last, shorter chunk; that only ends
            // the loop.
            step += (this.vlinkPacketSize - 5);
        }
        // Only a negative result marks the link down; a result of 0 leaves the flags as they are.
        if (rc < 0) {
            this.vlinkTxRxEnable = false;
            this.vlinkConnected = false;
        }

        return rc;
    }

    /**
     * Sends the whole array; the String overload converts with the platform default charset first.
     */
    public int send(int cs, byte tag, byte buf[]) {
        return send(cs, tag, buf, 0, buf.length);
    }

    /**
     * Ignored when no native object exists (handle 0).
     */
    public void setNetInfo(int netRate, int netDelay) {
        if(vlinkObj!=0)vlinkSetNetInfo(vlinkObj, netRate, netDelay);
    }

    /**
     * Reports data flow, not the connect event: it is true only after data has been received on
     * the current connection.
     */
    public boolean isConnected() {
        return this.vlinkTxRxEnable;
    }
}
