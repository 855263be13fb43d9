/*
 * Wraps a native UDP peer-to-peer library for talking to one remote device. The constructor fills
 * the client config with the phone's Wi-Fi address, creates a native client handle, sets its route
 * and, unless the device id starts with "BH", starts three worker threads. One thread polls link
 * events, one receives raw UDP datagrams, and one connects, sends the UUID and reads
 * length-prefixed frames. Frames and link events go through processStream, which updates
 * device.linkStatus and forwards notifications to the registered Handlers as JSON. Outgoing
 * commands share one frame layout: a channel byte, a 24-bit little-endian body length, then the
 * body, sent through send, which needs a live link. The static discover methods share one static
 * handle for scanning the local subnet.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.common.JCType;

/**
 * Flags and handles here are shared between caller threads and the three worker threads started by
 * ssudpClientRuning.
 */
public class SSUDPClient {
	/**
	 * Receivers of MSG_CLIENT_NOTIFY and 0x101 messages; registration and dispatch both lock on
	 * this client.
	 */
	public ArrayList<Handler> handlerArrayList;
	public static final int CALLTYPE_STREAM = 1;
	public static final int CALLTYPE_LINK = 2;
	public static final int CALLTYPE_PUSH_MSG = 3;
	public static final int MSG_SEND_UUID = 990101;
	/**
	 * Used as msg.what for notifications that sendNotify delivers as JSON.
	 */
	public static final int MSG_CLIENT_NOTIFY = 312689287;
	public static final int MSG_CONNECTED = 990102;
	public static final int MSG_DISCONNECTED = 990103;
	public static final int MSG_CLOSE = 990104;
	public static final int MSG_TICKS = 990105;
	public static final int MSG_DATA = 990106;
	public static final int MSG_ADD_EVENT_HANDLE = 990107;
	public static final int MSG_REMOVE_EVENT_HANDLE = 990108;
	public static final int MSG_CLIENT_IDLE = 990109;
	public static final int DOOR_DOWN = 1;
	public static final int DOOR_STOP = 2;
	public static final int DOOR_UP = 4;
	public static final int DOOR_LOCK = 8;
	public TX433 tx433;
	/**
	 * Set by a successful connect and cleared by disconnect or by a -1 from the native send or
	 * recv; the link thread reconnects whenever it is false.
	 */
	public boolean isConnected;
	public boolean isActive;
	SSUDPClientNotify notify = new SSUDPClientNotify();
	/**
	 * The worker loops read this on every pass; volatile makes a write from another thread visible
	 * to them.
	 */
	public volatile boolean isExit;
	/**
	 * Native client handle from ssudpNewClient; 0 means no client, and most methods that use it
	 * check for 0 first.
	 */
	public int gObj;
	/**
	 * Native link handle from ssudpConnect; 0 means no open link.
	 */
	public int pcsLink;
	public int retainCounts;
	public VDevice.Device device;
	public VDevice.BleDevice bleDevice;
	private Context mctx = null;
	static {
		// Runs when the class is initialised, so the library is loaded before any native method
		// here can be called.
		System.loadLibrary("ssudp");
	}

	public native int ssudpConnect(int gobj);
	private native int ssudpDisconnect(int link);
	public native int ssudpNewClient(ClientConfig cfg);
	public native int ssudpHelp();
	public native int ssudpSetRoute(int gobj, int ip, int gateway, int netmask);
	private native int ssudpRecv(int link, byte[] buffer, int offset, int length, int flags);
	private native int ssudpSend(int link, byte[] buffer, int length, int flags);
	public native int ssudpUdpRecv(int gobj, byte[] buffer, int length, int flags);

	private native int ssudpGetLinkMode(int session);
	private native int ssudpGetLinkSts(int session);
	private native int ssudpGetLoginDate(int session);
	private native int ssudpClientReConfig( int session, byte[] alias, byte[] psw);
	public native int ssudpGetEvent(int gobj, byte[] buffer, int length, int flags);
	private native int ssudpClose(int gobj);
	private native int ssudpConnectReset(int gobj);
	private static native int ssudpDiscoverInit();
	private static native int ssudpDiscoverResult(int gobj, byte[] aesKey, byte[] cid, byte[] ip);
	private static native int ssudpDiscoverScan(int handle, int port, int mask, int ip);
	private static native int ssudpDiscoverTimeout(int handle, int timeout);
	private static native int ssudpDiscoverFree(int handle);

	/**
	 * One handle shared by every discover method; discoverClose sets it to -1, after which scan
	 * and result return -1.
	 */
	private static int discoverHandle;
	private static int discoverip;
	private static int discovermask;


	/**
	 * Bytes 1..3 form a 24-bit little-endian length, and byte 0 is the channel. Example: header
	 * {ch, 0x10, 0x02, 0x00} gives 0x10 | 0x0200 = 528.
	 */
	public static  int getStreamLength(byte[] buf) {
		int len = 0;
		int len3 = JCType.ubyteToInt(buf[3]) << 16;
		int len2 = JCType.ubyteToInt(buf[2]) << 8;
		int len1 = JCType.ubyteToInt(buf[1]);
		len = len3 | len2 | len1;
		return len;
	}
	/**
	 * Must run before discoverScan or discoverResult; returns 0 when the native handle was created
	 * and -1 otherwise.
	 */
	public static int discoverOpen(Context ctx){
 		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo di = wifiManager.getDhcpInfo();
		// A zero netmask is replaced by 0x00ffffff, which in DhcpInfo's byte order is
		// 255.255.255.0.
		if(di.netmask == 0)
			discovermask = 0x00ffffff;
		else
			discovermask = di.netmask;
		discoverip = di.ipAddress;
		Log.i("scan",String.format("%x", discoverip));
		Log.i("scan",String.format("%x", discovermask));
		Log.i("scan",String.format("%x", di.gateway));
		discoverHandle = ssudpDiscoverInit();
		if(discoverHandle != -1) {
			// The native timeout is set once, right after the handle is created.
			ssudpDiscoverTimeout(discoverHandle, 300);
			return 0;
		}else
			return -1;
	}
	/**
	 * Calling it again is harmless because the handle is already -1.
	 */
	public static int discoverClose(){
		if(discoverHandle != -1) {
			ssudpDiscoverFree(discoverHandle);
			discoverHandle = -1;
		}
		return 0;
	}
	public static int discoverScan(){
		if(discoverHandle == -1)
			return -1;
		// Scans port 8000 across the subnet given by the stored address and mask.
		return ssudpDiscoverScan(discoverHandle, 8000, discovermask, discoverip);
	}
	/**
	 * Only rcv and the return value reach the caller; the cpuid and ip buffers are local and are
	 * dropped.
	 */
	public static int discoverResult(byte[] rcv){
 		if(discoverHandle == -1)
			return -1;
		byte[] cpuid = new byte[64];
		byte[] ip = new byte[4];
 		return ssudpDiscoverResult(discoverHandle, rcv, cpuid, ip);
	}
	/**
	 * Called by both constructors before ssudpNewClient, so gObj holds a real handle only after
	 * that call.
	 */
	private void natvieInit(){
		isActive = false;
		isExit = false;
		isConnected = false;
		gObj = 0;
		pcsLink = 0;
	}
	/**
	 * The order of checks matters: 10000001 and 10000002 are tested before the final ">= 9" test,
	 * which would otherwise match them. Statuses below 8, negatives included, read as linking, 8
	 * as identifying and 9 or more as video. A connected device wins over any status. The BLE
	 * status text is appended for BLE devices.
	 */
	public  String getShowMsg(Context ctx) {
		String msg = "";
		if (device.connected == true)
			msg = ctx.getString(R.string.str_videoenable);
		else if( device.linkStatus == 10000001)
 			msg = ctx.getString(R.string.str_connect_pwd_err);
		else if( device.linkStatus == 10000002)
			msg = ctx.getString(R.string.str_linkoffline);
		else if( device.linkStatus == 0)
			msg = ctx.getString(R.string.str_linking);
		else if( device.linkStatus < 2)
			msg = ctx.getString(R.string.str_linking);
		else if( device.linkStatus < 8)
			msg = ctx.getString(R.string.str_linking);
		else if( device.linkStatus == 8)
			msg = ctx.getString(R.string.str_linkidfing);
		else if( device.linkStatus >= 9)
			msg = ctx.getString(R.string.str_videoenable);
		else
			msg = ctx.getString(R.string.str_linkidle);
		if(bleDevice.isBle == true) {
			msg = msg + bleDevice.strstatus;
		}
		return msg;
	}
  	/**
  	 * Makes a fresh Device and BleDevice and always starts the worker threads. cfg is changed in
  	 * place before the native client is created.
  	 */
  	public  SSUDPClient(ClientConfig  cfg, Context ctx){
		device = new VDevice.Device();
		bleDevice = new VDevice.BleDevice();
		this.mctx = ctx;
  		packet = new Packet();
		stream = new Stream();
		clientCfg = cfg;
 		// With a null context the address, route and later setLoaclNetinfo calls are all skipped.
 		if(mctx != null) {
			WifiManager wifiManager = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
 			DhcpInfo di = wifiManager.getDhcpInfo();
			clientCfg.self_addr_ip = di.ipAddress;
  		}
 		natvieInit();
  		// Each client keeps its own handler list, guarded by the client's lock.
  		handlerArrayList = new ArrayList<Handler>();
		gObj = ssudpNewClient(clientCfg);
		setLoaclNetinfo();
		ssudpClientRuning();
	}
	/**
	 * Uses the caller's device; its strcid needs at least two characters or substring throws.
	 */
	public  SSUDPClient( ClientConfig  cfg, VDevice.Device  dev, Context ctx){
 		device = dev;
		bleDevice = dev.bleDevice;
  		isConnected = false;
 		this.mctx = ctx;
  		packet = new Packet();
		stream = new Stream();
		clientCfg = cfg;
   		if(mctx != null) {
			WifiManager wifiManager = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
 			DhcpInfo di = wifiManager.getDhcpInfo();
			clientCfg.self_addr_ip = di.ipAddress;
  		}
 		 natvieInit();
 		 handlerArrayList = new ArrayList<Handler>();
		gObj = ssudpNewClient(clientCfg);
		setLoaclNetinfo();
   		// "D1" devices are marked BLE but still get the link threads, while "BH" devices get none.
   		if( device.strcid.substring(0, 2).equals("BH")) {
			// BLE-only device: no link threads are started
			device.bleDevice.isBle = true;
   		}else {
  			if(device.strcid.substring(0, 2).equals("D1")) {
  				device.bleDevice.isBle = true;
  			}
			ssudpClientRuning();
		 }
 	}

	public interface OnChannelRecvedListener {
		void OnChannelRecved();
	}
	/**
	 * Each listener array has this many fixed slots.
	 */
	private final int MAX_CALLBACK = 6;
	private OnChannelRecvedListener[] mOnChannelRecvedListener = new OnChannelRecvedListener[MAX_CALLBACK];
	public interface OnStreamRecvedListener {
		void OnStreamRecved();
	}
	private OnStreamRecvedListener[] mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];


	public class P2PLink {
		P2PLink(int link) {
		    pcslink = link;
		}
		int pcslink;
		int ticks = 3;
	}
	private ArrayList<P2PLink> p2PLinks = new ArrayList<P2PLink>();
	private ArrayList<Handler> eventHandlers = new ArrayList<Handler>();

	/**
	 * Holds the last frame read by pollingStream: header in bytes 0..3, body from byte 4. length
	 * is the body length, and type is byte 0.
	 */
	public class Stream {
		private Stream(){
			buffer = new byte[1024 * 1024];
			length = 0;
		}
		public byte[] buffer ;
		public int length;
		public byte type;
	}
	/**
	 * Receives one raw datagram per udpRecv call.
	 */
	public class Packet {
		private Packet(){
			buffer = new byte[1024*4];
			length = 0;
		}
		public byte[] buffer;
		public byte channel;
		public int data_offset;
		public int data_length;
		public int length;
	}
	public SSUDPClient.Stream stream;
	public SSUDPClient.Packet packet;
	public ClientConfig clientCfg;
	public int ip;
	public int mask;
	public int gw;
	public int devtype;

	public static native int ssudpPushMsgClose();
	public static native int ssudpPushMsgOpen();
	public static native int ssudpPushMsgRecv(int[] pMsgType);
	public static native int ssudpPushSend(byte[] protocol, byte[] header, int run_type, int pushType );

	/**
	 * Drains device.notifyList from the head, sending each entry to every handler before removing
	 * it. With no handlers it returns early and leaves the queue in place. Each entry becomes JSON
	 * with type, cid and Base64 data; flag 0 is Base64.DEFAULT, which can insert line breaks into
	 * the encoded text.
	 */
	private void sendNotify(){
		synchronized (this) {
			if( handlerArrayList.size() < 1)
				return;
			Message msg;
			try {
 				while(device.notifyList.size() > 0) {
					for(int i = 0; i < handlerArrayList.size(); i++) {
						Handler h = handlerArrayList.get(i);
						byte[] data = device.notifyList.get(0);
						// A fresh Message and Bundle are built for each handler because a Message
						// can be queued only once.
						msg = h.obtainMessage();
						Bundle bundle = new Bundle();
						JSONObject json = new JSONObject();
						json.put("type", "notify");
						json.put("cid", device.strcid);
						json.put("data", Base64.encodeToString(data, 0));
						bundle.putString("notify",json.toString());
						msg.setData(bundle);
						msg.what = MSG_CLIENT_NOTIFY;
						h.sendMessage(msg);
					}
					device.notifyList.remove(0);
				}
			}catch (IndexOutOfBoundsException e){

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Parses the header into the shared notify field. Command 2 is consumed here and stores the
	 * parsed TX433, or null on a parse failure; it returns true so the caller does not queue the
	 * frame.
	 */
	boolean notifyProcess(SSUDPClient client, byte[] buf){
		notify.byte2member(buf, buf.length);
		// command 2 carries a 433 sub-device notification
		if (notify.cmd == 2) {
			TX433 tx433 = new TX433();
			if( tx433.parseSubdeviceNotify(buf, notify.msgOffset, notify.msgLens) == true)
				client.tx433 = tx433;
			else
				client.tx433 = null;
			return true;
		} else
			return false;
	}

 	/**
 	 * Sends a bare 0x101 message to every handler; the link thread sends it after each connect and
 	 * each drop, so receivers can re-read the state.
 	 */
 	public void sendMsgEvent(){
		synchronized (this) {
			Message msg;
			for (int j = 0; j < handlerArrayList.size(); j++) {
				msg = handlerArrayList.get(j).obtainMessage();
				msg.what = 0x101;
				handlerArrayList.get(j).sendMessage(msg);
 			}
		}

	}
	/**
	 * Returns true only when a frame went into the notify queue. Link events, non-96 stream frames
	 * and command-2 notifications return false, and for stream frames the link thread then calls
	 * the stream listeners.
	 */
	public boolean processStream(int calltype, int port, int event) {
		boolean isRet = false;
 		if(calltype == CALLTYPE_PUSH_MSG){
			sendNotify();
			isRet = true;
		}
		else if(calltype == CALLTYPE_STREAM) {
 			if( stream.type == 96) {
				byte buf[] = new byte[stream.length + 4];
				// The header plus body (length + 4 bytes) is copied so the queued entry survives
				// the next read into stream.buffer.
				System.arraycopy(stream.buffer, 0, buf, 0, buf.length);
 				if(notifyProcess(this, buf) == false) {
					// Keeps the queue at no more than six entries: at size 6 the head is dropped,
					// giving 5, and the add brings it back to 6.
					if (device.notifyList.size() > 5)
						device.notifyList.remove(0);
					device.notifyList.add(buf);
					sendNotify();
					isRet = true;
				}
 			}
		}else if(calltype == CALLTYPE_LINK) {
			// Port 1 carries native link events; event codes not listed leave linkStatus
			// unchanged.
			if(port == 1){
				switch (event) {
					case 4:
						 device.linkStatus = 0;
						break;
					case 0:
						// offline
						device.linkStatus = 10000002;
						break;
					case 1:
  						// On event 1 the status and login date are read back from the native
  						// client.
  						int sts = getLinkSts();
  						int logindate = getLoginDate();
						device.linkStatus = sts;
						device.logindate = logindate;
						break;
					case 7:
					case 8:
						// password error
						device.linkStatus = 10000001;
 						break;
					default:
				}
			}else if(port == 0x103) {
				device.linkStatus = 9;
  			}
		}
		return  isRet;
	}
	/**
	 * Port 0 and event 0 change nothing for CALLTYPE_LINK, so this overload is for stream and push
	 * calls.
	 */
	public boolean processStream(int calltype) {
		return processStream(calltype, 0, 0);
	}
	public int getLinkSts(){
		return ssudpGetLinkSts(gObj);
	}
	public int getLoginDate(){
		return ssudpGetLoginDate(gObj);
	}

	/**
	 * Returns true only when h was added; null and duplicates are rejected.
	 */
	public boolean registerMsgHandle(Handler h){
		synchronized (this) {
			if( h == null)
				return false;
			if (handlerArrayList != null && handlerArrayList.contains(h))
				return false;
			handlerArrayList.add(h);

			return true;
		}
	}

	/**
	 * Returns true only when h was present and removed.
	 */
	public boolean unregisterMsgHandle(Handler h){
		synchronized (this) {
			if( h == null)
				return false;
			if (handlerArrayList != null) {
				if (handlerArrayList.contains(h)) {
					handlerArrayList.remove(h);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
	 /**
	  * Name and password go as default-charset bytes; returns -1 when there is no native client.
	  */
	 public  int reConfig(String name, String pwd ){
		 if( !(gObj == 0)) {
			 return ssudpClientReConfig( gObj, name.getBytes(), pwd.getBytes());
		 }
		 return -1;
	 }
	 /**
	  * A -1 reset drops gObj to 0, so later calls treat the client as gone; all other cases return
	  * 0.
	  */
	 public int connectReset(){
		 if( !(gObj == 0))
			 if(ssudpConnectReset( gObj) == -1) {
				 gObj = 0;
				 return -1;
			 }
		return 0;
	}
	/**
	 * A header-only frame: channel cmd with a zero body length.
	 */
	public int sendCommand(byte cmd){
		byte[] data = new byte[ 4];
		data[0] = cmd;
		data[1] = (byte)( 0 & 0xff);
		data[2] = (byte)(0>>8 & 0xff);
		data[3] = (byte)(0 >> 16 & 0xff);
		return send(data, data.length);
	}
	/**
	 * Example: size 300 gives length bytes 0x2C, 0x01, 0x00. Sizes above 0xFFFFFF do not fit the
	 * 24-bit field.
	 */
	public int sendPacket(byte channel, byte data[], int size){
		byte[] packet;
		int pktlen = size;

		packet = new byte[ 4 + size ];
		packet[0] = channel;
		packet[1] = (byte)( pktlen & 0xff);
		packet[2] = (byte)(pktlen>>8 & 0xff);
		packet[3] = (byte)(pktlen >> 16 & 0xff);
		System.arraycopy(data, 0, packet, 4, size);
		return send(packet, packet.length);
	}

	/**
	 * Channel 0x15 with a 1-byte body holding the link mode; a native -1, or a negative gObj,
	 * sends mode 0.
	 */
	public int realVideoStart(){
		if ( gObj == 0) {
		    return -1;
		} else {
		    byte[] packet;

		    int linkMode = 0;
		    if(gObj > 0)
		        linkMode = ssudpGetLinkMode(gObj);
		    if( linkMode == -1)
		        linkMode = 0;
		    packet = new byte[] {0x15, 0x01, 0x00, 0x00, 0x00};
		    packet[4] = (byte)linkMode;
		    return send(packet, packet.length);
		}
	}

	/**
	 * Channel 23 with an empty body.
	 */
	public int realVideoStop(){
		byte[] packet = new byte[4];
		packet[0] = 23;
		packet[1] = 0;
		packet[2] = 0;
		packet[3] = 0;
		return send(packet, packet.length);
	}


	public int motorMotion(int action, byte axis){

	    int value_size = 9;
	    byte[] value = new byte[value_size];

	    // Channel 29 with a 5-byte body: 4 bytes of action, then the axis (0 horizontal, 1 vertical).
	    value[0] = 29;
	    value[1] = 5;
	    value[2] = value[3] = 0;
		JCType.int2byte(action, value, 4);
	    value[8] = axis;
	    return send(value, value_size);
	}
	/**
	 * Affects later setLoaclNetinfo calls, including the one made on each connect.
	 */
	public  void setContext(Context ctx){
 		mctx = ctx;
 	}

	/**
	 * 添加监听
	 */
	public void addOnChannelRecvedListener(OnChannelRecvedListener listener) {
		// Takes the last null slot found; if every slot is full, slot 0 is overwritten.
		int idxEmpted = 0;
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnChannelRecvedListener[i] == listener)
				return;
			if (mOnChannelRecvedListener[i] == null)
				idxEmpted = i;
		}
		mOnChannelRecvedListener[idxEmpted] = listener;
	}
	/**
	 * 删除回调
	 */
	public void removeOnChannelRecvedListener(OnChannelRecvedListener listener) {
		// Clears every slot holding this listener.
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnChannelRecvedListener[i] == listener) {
				mOnChannelRecvedListener[i] = null;
			}
		}

	}

	/**
	 * 通知回调
	 */
	private void channelRecvedListener() {
		// Runs on the UDP receive thread once per datagram.
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnChannelRecvedListener[i] != null) {
				mOnChannelRecvedListener[i].OnChannelRecved();
			}
		}
	}
	/**
	 * 添加监听
	 */
	public void addOnStreamRecvedListener(OnStreamRecvedListener listener) {
		// Same slot rule as the channel listeners: the last null slot wins, or slot 0 when all are
		// full.
		int idxEmpted = 0;
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnStreamRecvedListener[i] == listener)
				return;
			if (mOnStreamRecvedListener[i] == null)
				idxEmpted = i;
		}
		mOnStreamRecvedListener[idxEmpted] = listener;
	}

	/**
	 * 删除回调
	 */
	public void removeOnStreamRecvedListener(OnStreamRecvedListener listener) {
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnStreamRecvedListener[i] == listener) {
				mOnStreamRecvedListener[i] = null;
			}
		}

	}

	/**
	 * 通知回调
	 */
	private void streamRecvedListener(byte[] buf, int len) {
		// Runs on the link thread after each frame that processStream did not consume.
		for (int i = 0; i < MAX_CALLBACK; ++i) {
			if (mOnStreamRecvedListener[i] != null) {
				mOnStreamRecvedListener[i].OnStreamRecved();
			}
		}
	}

	public void ticks(){
		// Posts to the main-looper handler created with this client.
		handler.sendEmptyMessage(MSG_TICKS);
	}
	/**
	 * Builds a message on the main handler with h stored under "class", which requires h to be
	 * Parcelable.
	 */
	private Message messageBundleHandle(Handler h, int nID) {
		Message msg = handler.obtainMessage();
		msg.what = nID;
		Bundle bb = new Bundle();
		bb.putParcelable("class", (Parcelable) h);
		msg.setData(bb);
		return msg;
	}
	private Handler handler = new Handler(Looper.getMainLooper());

	public void addEventHandle(Handler h){
		registerMsgHandle(h);
	}

	public void removeEventHandle( Handler h){
		unregisterMsgHandle(h);
	}

	/**
	 * Gives the native client the phone's address, gateway and netmask, with a zero mask
	 * defaulted. Only the local DhcpInfo copy is changed.
	 */
	public void setLoaclNetinfo(){
 		if(mctx != null) {
  			WifiManager wifiManager = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
  			DhcpInfo di = wifiManager.getDhcpInfo();
			if( di.netmask == 0)
				di.netmask = 0x00ffffff; // 255.255.255.0, in DhcpInfo's byte order
			ssudpSetRoute(gObj, di.ipAddress, di.gateway, di.netmask);
		}
	}

	public void Destroy() {
		destroy();
 	}
	/**
	 * Closes the link before the native client; calling it again skips both native calls.
	 */
	public void destroy() {
		disconnect();
  		isConnected = false;
  		if( !(gObj == 0)) {
 			ssudpClose(gObj);
 			gObj =0;
		}
  	}

	private void delayms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}
	public void setDisconnect (){
		disconnect();
	}
	/**
	 * Does nothing when no link is open, so repeated calls are harmless.
	 */
	public void disconnect() {
		if (pcsLink != 0) {
			ssudpDisconnect(pcsLink);
			isConnected = false;
			pcsLink = 0;
		}
  	}
	/**
	 * The route is refreshed on each attempt, so a changed Wi-Fi address is picked up before
	 * connecting.
	 */
	public boolean connect(){
		if(gObj == 0)
		    return false;
		setLoaclNetinfo();
		pcsLink = ssudpConnect(gObj);
		if(pcsLink != 0)
		    isConnected = true;
		else
		    isConnected = false;
		return isConnected;
	}
	/**
	 * Channel 0x81 with a 7-byte body. Byte 10 packs bits 20..23 of id with cmd. Example: id
	 * 0x123456 and cmd 2 give bytes 0x56, 0x34 and (0x10 | 2) = 0x12; cmd values above 0x0f
	 * overlap the id bits.
	 */
	public void send433cmd(int id, int cmd){
		byte[] tx433 = new byte[ 11 ];

		// extended command header
		tx433[0] = (byte)0x81;
		tx433[1] = (byte)(tx433.length - 4);
		tx433[2] = tx433[3] = 0;
		tx433[4] = 0x30;
		tx433[5] = 0x43;
		tx433[6] = 0x08;
		tx433[7] = (byte)0xa5;
		tx433[8] = (byte)(id & 0xff);
		tx433[9] = (byte)(id >> 8 & 0xff);
		tx433[10] = (byte)((byte)(id >> 16 & 0xf0) | (byte)cmd);

 		send(tx433, tx433.length);
	}
	/**
	 * Subcommand 0x32, with an 8-byte body ending in the 4-byte little-endian id.
	 */
	public void send433del(int id){

		byte[] value = {
				(byte)0x81,
				(byte)(8 & 0xff),
				(byte)(8 >> 8 & 0xff),
				(byte)(10 >> 16 & 0xff),
				0x32,
				0x43,
				0x08,
				(byte)0xa5,
				(byte)(id & 0xff),
				(byte)(id >> 8 & 0xff),
				(byte)(id >> 16 & 0xff),
				(byte)(id >> 24 & 0xff)
 		};
		send(value, value.length);
	}
	public void send433add(int id, String name){
		// Only byte 1 carries the length, so 8 plus the name bytes must stay below 256.
		// Example: name "1234" gives a 16-byte packet with length 12.
		byte[] cmd = new byte[ 12 + name.getBytes().length];

		cmd[0] = (byte)0x81;
		cmd[1] = (byte)(cmd.length - 4);
		cmd[2] = cmd[3] = 0;

		cmd[4] = 0x31;
		cmd[5] = 0x43;

		cmd[6] = 0x08;
		cmd[7] = (byte)0xa5;
		cmd[8] = (byte)(id & 0xff);
		cmd[9] = (byte)(id>>8 & 0xff);
		cmd[10] = (byte)(id>>16 & 0xff);
		cmd[11] = (byte)(id>> 24 & 0xff);

		System.arraycopy(name.getBytes(),  0, cmd, 12, name.getBytes().length);
		send(cmd, cmd.length);
}

	/**
	 * All three overloads go through the last one with flag 0 by default.
	 */
	public int send(byte[] value) {return send(value, value.length, 0); }
	public int send(byte[] value, int length) { return send(value, length, 0); }
	/**
	 * Refuses with -1 unless a link is open and marked connected. A native -1 clears isConnected
	 * so the link thread reconnects.
	 */
	public int send(byte[] value, int length, int flag) {
		if((pcsLink == 0 ) || (isConnected == false) )
			return -1;
   		int ret = ssudpSend(pcsLink, value, length,flag);
		if(ret == -1)
		    isConnected = false;
		return ret;
	}
	/**
	 * The body is the string's default-charset bytes.
	 */
	public int ssudpSendString(int channel, String val){
		byte[] value = new byte[4 + val.getBytes().length];
		// The body length is shifted up one byte and byte 0 is then overwritten with channel, giving
		// the channel-then-length header.
		JCType.int2byte((value.length-4) << 8 , value, 0);
		value[0] = (byte)channel;
		System.arraycopy(val.getBytes(),  0, value, 4, value.length -4);
		return send(value, value.length);
	 }
	public int sendTranSmitString( String str){
		// -128 is the byte 0x80.
		return  ssudpSendString( -128, str);
	 }
	/**
	 * Only byte 1 holds the length, so len must be below 256.
	 */
	public int sendExtCommand(byte[] cmd, int len){
		byte[] value = new byte[4+len];
		int i = 0;
 		value[i++] = (byte)0x81;
		value[i++] = (byte)len;
		// The left index is taken first, so bytes 2 and 3 are both zeroed and i ends at 4.
		value[i++] = value[i++] = 0;
		System.arraycopy(cmd, 0, value, 4, len);
		return send(value, value.length);
	}
 	public int sendExtCommand(byte[] cmd){
 		byte[] value = new byte[4+cmd.length];
		int i = 0;
		value[i++] = (byte)0x81;
		value[i++] = (byte)cmd.length;
		value[i++] = value[i++] = 0;
		System.arraycopy(cmd, 0, value, 4, cmd.length);
		return send(value, value.length);
	}
	/**
	 * The whole frame is 0x81, 4, 0, 0, 1, 0, 0xa0, 4.
	 */
	public int sendFormatCommand(){
		byte[] cmd = new byte[4];

		cmd[0] = 1;
		cmd[1] = 0;
		cmd[2] = (byte)0xa0;
		cmd[3] = 4;
 		return sendExtCommand(cmd, cmd.length);

	}
	/**
	 * Needs only an open link, not isConnected; a -1 clears isConnected.
	 */
	public  int recv(byte buffer[], int offset, int length, int flags) {
		if(pcsLink == 0 )
			return -1;
		int ret = ssudpRecv(pcsLink, buffer, offset,  length, flags);
		if(ret == -1)
		    isConnected = false;
		 return ret;
	}
	/**
	 * Exactly 16 bytes of struuid go in: extra bytes are dropped, and fewer make arraycopy throw.
	 */
	public int sendUUID() {
		int uuid_size = 16;
		int buffer_size = uuid_size + 4;

		byte buffer[] = new byte[buffer_size];

		buffer[0] = 1;
		buffer[1] = (byte)uuid_size;
		buffer[2] = buffer[3] = 0;
		System.arraycopy(clientCfg.struuid.getBytes(),  0, buffer, 4, uuid_size);
		return send(buffer, buffer_size, 0);
	}
	/**
	 * The native recv may return fewer bytes than asked, so both the 4-byte header and the body
	 * are read in loops. Returns the body length, or -1 on a read error or a body longer than
	 * 1048572 bytes.
	 */
	public int pollingStream(){
 		int i = 4;
 		int insert = 0;
		int rev = 0;
		while( i != 0 ) {
			rev = recv(stream.buffer,insert, i, 0);
			if (rev < 0)
 				return -1;
			i -= rev;
			insert += rev;
		}
		// The shift drops the channel byte, leaving the same length field that getStreamLength
		// decodes.
		stream.length = JCType.byte2int(stream.buffer, 0) >> 8;
		stream.type = stream.buffer[0];
		if(stream.length > (stream.buffer.length -4)) {
			Log.i("stream", "stream buffer small");
			return -1;
		}
		if(stream.length > 0) {
			i = stream.length;
			while( i != 0 ) {
				rev = recv(stream.buffer,insert, i, 0);
				if (rev < 0)
					return -1;
				i -= rev;
				insert += rev;
			}
		}
		return stream.length;
 	}
	/**
	 * Byte 0 is the channel and the payload starts at offset 13; returns 0 when the native call
	 * gives nothing.
	 */
	public int udpRecv(){
		int length = ssudpUdpRecv( gObj, this.packet.buffer, this.packet.buffer.length, 0);
		if(length > 0) {
			this.packet.channel = this.packet.buffer[0];
			this.packet.data_offset = 13;
			this.packet.data_length = length - this.packet.data_offset;
			this.packet.length = length;
			return length;
		}
		return 0;
	}
	/**
	 * True only when exactly 8 bytes arrive; bytes 4..7 hold the event code.
	 */
	public boolean clientEvent(byte cbuf[]){
		int ret = ssudpGetEvent(gObj, cbuf, 8,  0);
		return (8 ==  ret) ? true : false;
	}
	/**
	 * Each thread runs until isExit is set. Idle waits are 40 ms for events and 10 ms for UDP. The
	 * link thread retries failed connects every 1500 ms.
	 */
	public boolean ssudpClientRuning(){
		isActive = true;
		new Thread(){
			@Override
			public void run() {
				byte[] buffer = new byte[8];
				while (!isExit) {
					boolean ret = clientEvent(buffer);
					if (ret == true) {
						int len = JCType.byte2int(buffer, 0);
						int sts = JCType.byte2int(buffer, 4);
						// The event code from bytes 4..7 goes to processStream as a port-1 link
						// event.
						processStream(CALLTYPE_LINK, 1, sts);
					} else {
						delayms(40);
					}
				}
			}
		}.start();

		new Thread(){
			@Override
			public void run() {
 				while (!isExit) {
					int lenpkt = udpRecv();
					if( lenpkt < 0)
						break;
					else
					if( lenpkt  == 0) {
						delayms(10);
						continue;
					}
					channelRecvedListener();
 				}
			}
		}.start();

		new Thread(){
			@Override
			public void run() {
				while(!isExit) {
					if (!isConnected) {
						if (connect()) {
 							device.connected = true;
							// The 100 ms pause comes before the UUID; a successful send sets
							// status 9 through port 0x103.
							delayms(100);
							if(sendUUID() != -1)
 								processStream(CALLTYPE_LINK, 0x103, 0);
							sendMsgEvent();
						} else {
							delayms(1500);
						}

					} else {
						// A failed read marks the device offline (event 0), closes the link and
						// waits 1500 ms before the next connect.
						if(pollingStream() == -1) {
									device.connected = false;
									disconnect();
									processStream(CALLTYPE_LINK, 1, 0);
									delayms(1500);
									sendMsgEvent();
						}else {
							if (processStream(CALLTYPE_STREAM) == false)
								streamRecvedListener(stream.buffer, stream.length);
						}
					}
				}
				// Runs once the loop ends, closing the link and the native client.
				Destroy();
			}
		}.start();
	return true;
	}

 }
