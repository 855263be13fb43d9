/*
 * Wraps one remote device behind one of three client kinds, picked from the prefix of its ID: a
 * VLinkClient, an IMIClient or an SSUDPClient. The constructor builds a Device record that the
 * chosen client also holds. The isVClient and isIOTClient flags then send handler registration,
 * video stop and teardown to that client. VLink events come back on a Handler into vlinkMessage,
 * which updates device.connected and device.linkStatus, and getShowMsg turns those into display
 * text. The order is create, register handlers, then destroy once.
 */
package www.VlinkApp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.IMIClient;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;

public class VDevice {
    private static final String TAG = "VDevice";
    public boolean isVClient=false;
    public boolean isIOTClient=false;


    private WifiManager mWifimgr;
    public Device device;
    public SSUDPClient sclient;

    public VLinkClient vLinkClient;
    public IMIClient imiClient;

    private Handler handler;

    /**
     * The Bluetooth side of a device; when isBle is set, strstatus replaces the whole status text
     * in getShowMsg.
     */
    public static class BleDevice{
        public String strstatus=" ";
        public boolean isBle;
        public boolean bleConnected;
        public boolean bleFined;
    }



    /**
     * State shared between this wrapper and its client, which gets the same object through its
     * device field, so a change made on either side is seen by both.
     */
    public static class Device{
        public boolean vlink=false;
        public boolean connected;
        public boolean shared;
        public boolean isBle;
        public String version=" ";
        public String strAlarmTitle=" ";
        public String strcid=" ";
        public String strpwd=" ";
        public int remoteMsgid = 0;
        public int localMsgid = 0;
        public String name=" ";
        public String bleShowMessage=" ";
        public String camShowMessage=" ";
        /**
         * Codes read by getShowMsg. vlinkMessage sets 2 on idle, 7 when online, 9 after a
         * ConnectUUID reply, 10000001 for a wrong password and 10000002 for an offline device.
         */
        public int linkStatus = 0;
        public int logindate;
        public int lensAngle = 0;
        public int rotate;
        public int devType;
        public int delay_keepalive_tick;
        public ArrayList<byte[]> notifyList = new ArrayList<>();

        public BleDevice bleDevice;
        public String customer;
        public Device(){
            bleDevice = new BleDevice();
        }
    }
    /**
     * strcid must have at least two characters, or substring throws
     * StringIndexOutOfBoundsException. A Handler made here with no Looper argument binds to the
     * calling thread's Looper, so the VLink and SSUDP branches need a thread that has one.
     */
    public VDevice(Context context,String strcid, String strpwd,String name,String server,int shared,String customer){
        mWifimgr= (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifimgr.getDhcpInfo();
        synchronized (this) {
            sclient=null;
            vLinkClient=null;
            isIOTClient=false;
            boolean isVLinkHandle=false;
            // Prefix routing: "IM" goes to IMIClient and "BH" to SSUDP. Otherwise a leading "T",
            // or a "D" followed by a digit of 5 or more, goes to VLink. So "D5…" is VLink and
            // "D3…" is SSUDP, while "DX…" fails to parse, keeps major at 0 and falls to SSUDP.
            if(strcid.substring(0,2).equals("IM")){
                isIOTClient=true;
            }else if(strcid.substring(0,2).equals("BH")){
                isVLinkHandle=false;
            }else{
                int major=0;
                try {
                    major = Integer.parseInt(strcid.substring(1,2));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if((strcid.substring(0,1).equals("D") && major>=5) || strcid.substring(0,1).equals("T")){
                    isVLinkHandle=true;
                }
            }

            device = new Device();
            device.connected = false;
            device.isBle = false;
            device.shared = (shared == 1);
            device.customer = customer;

            device.localMsgid = 0;
            device.remoteMsgid = 0;
            device.name = name;
            device.strcid = strcid;
            device.strpwd = strpwd;
            device.rotate = 0;
            device.bleDevice.bleConnected=false;
            if(isVLinkHandle) {
                // isVClient must be true before registerMsgHandle below, or the call would route
                // to sclient, which is still null.
                isVClient=true;
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        vlinkMessage(msg);
                    }
                };

                vLinkClient = new VLinkClient(strcid, strpwd,server);
                vLinkClient.device=device;
                registerMsgHandle(handler);

            }else if(isIOTClient){
                // No Handler is made for this kind, so handler stays null.
                imiClient = new IMIClient(context,strcid,strpwd);
                imiClient.device=device;
            }else{
                isVClient=false;
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        ssudpMessage(msg);
                    }
                };

                device.bleDevice.isBle=false;
                ClientConfig config = new ClientConfig(strcid, strpwd, server);
                sclient = new SSUDPClient(config,device,context);
                // Events go to ssudpMessage, which does nothing with them.
                sclient.registerMsgHandle(handler);
            }
        }

    }
    public static final int MSG_DEVICE_TITLE_CLICK = 0x18234AE0;



    /**
     * Clearing userConnected keeps a later MSG_CLIENT_IDLE from turning connecting back on before
     * connectEnable(0) is called.
     */
    public void destroy(){
        if(isVClient) {
            vLinkClient.userConnected = false;
            vLinkClient.connectEnable(0);
        }else if(isIOTClient){
            imiClient.userConnected = false;
            unregisterMsgHandle(handler);
            imiClient.destroy();

        }else{
            // The client's threads end on isExit; dropping the link wakes the one that waits for
            // the device, and the link thread then closes the client. A BLE-only client has no
            // threads and is closed here.
            unregisterMsgHandle(handler);
            sclient.isExit = true;
            if (sclient.isActive)
                sclient.disconnect();
            else
                sclient.Destroy();
        }
    }

    private void delayms(int ms){

        try{
            Thread.sleep(ms);
        }catch(InterruptedException ie){
            ie.printStackTrace();
        }
    }
    /**
     * Only the SSUDP client gets a stop call here; for the other two kinds this does nothing.
     */
    public void realVideoStop() {

        if(isVClient||isIOTClient) {

        }else {
            sclient.realVideoStop();
        }
    }


    /**
     * Routes to whichever client the constructor made and always returns true.
     */
    public boolean registerMsgHandle(Handler mHandler){
        if(isVClient) {
            vLinkClient.registerEventHandle(mHandler);
        }else if(isIOTClient){
            imiClient.registerEventHandle(mHandler);
        }else{
            sclient.registerMsgHandle(mHandler);
        }
        return true;

    }
    public boolean unregisterMsgHandle(Handler mHandler){
        if(isVClient) {
            vLinkClient.unRegisterEventHandle(mHandler);
        }else if(isIOTClient){
            imiClient.unRegisterEventHandle(mHandler);
        }else{
            sclient.unregisterMsgHandle(mHandler);
        }

        return true;
    }
    /**
     * A connected device wins outright. Otherwise linkStatus picks the text: 10000001 is a
     * password error, 10000002 is offline, anything below 2 (including 0 and negatives) is
     * connecting, 2 to 7 is online, 8 is identifying, and 9 and up is video ready. The two large
     * codes are checked before the range tests, which would otherwise read them as 9 and up. A BLE
     * device's own status text overrides all of this. For example, MSG_STS_ONLINE sets 7, which
     * shows the online text.
     */
    public String getShowMsg(Context c){
        String showmsg = c.getString(R.string.str_linkidle);

        if(device.connected) {
            showmsg = c.getString(R.string.str_videoenable);
        }else{
            if(device.linkStatus == 10000001){
                showmsg = c.getString(R.string.str_connect_pwd_err);
            }else if(device.linkStatus == 10000002){
                showmsg = c.getString(R.string.str_linkoffline);
            }else if(device.linkStatus==0){
                showmsg=c.getString(R.string.str_linking);
            }else if(device.linkStatus<2) {
                showmsg = c.getString(R.string.str_linking);
            }else if(device.linkStatus<8) {
                showmsg = c.getString(R.string.str_linkonline);
            }else if(device.linkStatus==8) {
                showmsg = c.getString(R.string.str_linkidfing);
            }else if(device.linkStatus>=9) {
                showmsg = c.getString(R.string.str_videoenable);
            }
        }
        if(device.bleDevice.isBle)
            showmsg = device.bleDevice.strstatus;
        return showmsg;
    }
    /**
     * These exist only between MSG_CONNECTED and either a disconnect or the ConnectUUID reply, so
     * both are null-checked before use.
     */
    private VLinkClientRender cRender;
    private VLinkFrameBuffer frameBuffer;

    private void vlinkMessage(Message msg){

        msg.getData();

        switch(msg.what)
        {
            case VLinkClient.MSG_CONNECTED:
                device.connected=true;
                Log.e(TAG,"MSG_CONNECTED");
                // Destroys any render left over from an earlier connection before a new one is
                // attached to the client.
                if(cRender!=null){
                    cRender.destroy();
                    cRender=null;
                }
                cRender = new VLinkClientRender(vLinkClient,handler);
                // JSON-tagged frames collect in this buffer and are read in the MSG_FRAME_RECVED
                // case below.
                frameBuffer = new VLinkFrameBuffer(8,new byte[]{VLinkClient.TAGID_JSON});
                cRender.addFrameBuffer(frameBuffer);
                vLinkClient.sendMsgEvent();
                break;
            case VLinkClient.MSG_DISCONNECTED:
                device.connected=false;
                if(cRender!=null){
                    cRender.destroy();
                    cRender=null;
                }
                frameBuffer = null;
                vLinkClient.sendMsgEvent();
                break;
            // Acts only while the user wants a connection: it hands the client the phone's current
            // Wi-Fi IP address and netmask from DHCP, then enables connecting. Once destroy has
            // cleared userConnected, this case does nothing.
            case VLinkClient.MSG_CLIENT_IDLE:
                if(vLinkClient.userConnected) {
                    Log.e(TAG,"MSG_CLIENT_IDLE");
                    device.linkStatus = 2;
                    DhcpInfo localDhcpInfo = mWifimgr.getDhcpInfo();
                    vLinkClient.setNetInfo(localDhcpInfo.ipAddress, localDhcpInfo.netmask);
                    vLinkClient.connectEnable(1);
                    vLinkClient.sendMsgEvent();
                }
                break;
            case VLinkClient.MSG_STS_OFFLINE: // device offline
                device.linkStatus = 10000002;
                vLinkClient.sendMsgEvent();
                break;
            case VLinkClient.MSG_STS_ONLINE:
                device.linkStatus = 7;
                break;
            case VLinkClient.MSG_STS_PWDERROR: // wrong password
                device.linkStatus = 10000001;
                vLinkClient.sendMsgEvent();
                break;
            case VLinkClientRender.MSG_FRAME_RECVED: // JSON frames received
                // Drains the buffer until get returns null. Each frame's bytes are parsed as JSON
                // and its RES field checked. Bad JSON or a missing RES throws JSONException, which
                // is printed, and the frame is still freed.
                if(frameBuffer!=null){
                    for(;;) {
                        VLinkFrameBuffer.Frame frame = frameBuffer.get();
                        if (frame == null) {
                            break;
                        }
                        try {
                            JSONObject recv_json = new JSONObject(new String(frame.buffer, 0, frame.size));
                            String RES = recv_json.get("RES").toString();
                            // A ConnectUUID reply sets the video-ready code 9 and tears down the
                            // render and buffer. The break then leaves the loop, so no further
                            // frames are read.
                            if (RES.equals("ConnectUUID")) {
                                device.linkStatus = 9;
                                cRender.destroy();
                                frameBuffer = null;
                                cRender = null;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // get() only peeks: the frame is dropped here or the loop sees it again.
                        frameBuffer.free();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void ssudpMessage(Message msg){

    }
}
