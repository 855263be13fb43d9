/*
 * Configures a device's Wi-Fi by sending JSON commands over UDP to a fixed port on a device
 * address, and reports each outcome to a Handler as a message code. Each public operation starts a
 * background thread that calls cmdRequest repeatedly until it gets a matching reply or runs out of
 * retries, sleeping between attempts. Every worker thread shares one lazily created socket and one
 * receive buffer; after any socket error the socket is closed and nulled so the next request
 * reopens it. destroy clears the run flag and closes the socket, and the public methods return
 * before any reply arrives.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VLinkWifiConfig{
	public static final int MSG_GET_CONFIG_SUCCESS = 0x712A3004;
	public static final int MSG_GET_CONFIG_FAIL = 0x712A3005;
	public static final int MSG_SET_CONFIG_SUCCESS = 0x712A3006;
	public static final int MSG_SET_CONFIG_FAIL = 0x712A3007;
	public static final int MSG_CONNECT_WIFI_SUCCESS = 0x712A3008;
	public static final int MSG_CONNECT_WIFI_FAIL = 0x712A3009;
    /**
     * Every command is sent to deviceAddr at this port.
     */
    private final int configPort = 8009;
    public String devCID;
    public int devType;
    public String devDID;
    public String wifiBSSID;
    public String wifiSSID;
    public String wifiPSK;
    /**
     * Created on the first cmdRequest and reset to null after any send or receive failure, so the
     * next request opens a fresh socket.
     */
    private DatagramSocket mSock;
    InetAddress deviceAddr;
    /**
     * Single 4096-byte buffer reused by every receive; a longer reply is cut off and then usually
     * fails JSON parsing.
     */
    private DatagramPacket receivePacket;
    private Context mCtx;
    
    
    private Handler mHandle;
    
    /**
     * Each worker loop checks this flag; destroy sets it false so loops stop before their next
     * attempt.
     */
    private boolean run = true;
    
    public VLinkWifiConfig(Handler handle, Context ctx){
    	mCtx = ctx;
    	mHandle = handle;
    	try{    		    		
			 // The address comes from the device.ap.ip system property, with the literal as its
			 // default. If resolution throws, both deviceAddr and receivePacket stay null.
			 deviceAddr = InetAddress.getByName(System.getProperty("device.ap.ip", "192.168.8.1"));
			 receivePacket = new DatagramPacket(new byte[4096], 4096);
    		
    	}catch(UnknownHostException e){    		
    		
    	}
    	mSock = null;
    }
    
    public boolean getConfig(){
    	
    	new Thread(){
    		
    		@Override
    		public void run(){
		    	JSONObject cmdObj = new JSONObject();
		    	// The loop makes 201 attempts, counting down from 200 to 0. Each failed round can
		    	// take up to a 2 s receive timeout plus 100 ms of sleep, so the worst case is
		    	// about 201 × 2.1 s ≈ 7 minutes.
		    	int trycnt = 200;
		    	try{    		
		    		cmdObj.put("REQ", "GetConfig");
		    	}catch(JSONException e){
		    		e.printStackTrace();
		    		mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
		    		return;
		    	}
		    	
		    	while(run){
		    		JSONObject json = cmdRequest(cmdObj);
		    		if(null != json){
			    		try{
			    			// If the Dev object, cid or DevType is missing, a JSONException is
			    			// thrown and the loop retries.
			    			devCID = json.getJSONObject("Dev").getString("cid");
			    			devType = json.getJSONObject("Dev").getInt("DevType");
			    			mHandle.sendEmptyMessage(MSG_GET_CONFIG_SUCCESS);
			    			break;
			    		}catch(JSONException e){
			    			e.printStackTrace();
			    		}		    		
		    		}
		    		if (trycnt <= 0) {
		    			mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
		    			break;
		    		}else
		    			trycnt--;		    			
		    		delayms(100);
		    	}    	
    		};    		
    	}.start();    	
    	
    	// Always returns true; the real result arrives later through the Handler.
    	return true;
    }
    
    private JSONObject cmdRequest(JSONObject cmdObj){
    	
    	JSONObject retObj;

    	
    	Log.e("1 => WifiConfig", cmdObj.toString());
    	
		try {    

        	if (mSock==null) {
        		mSock = new DatagramSocket();		
        		// Receive blocks for at most 2000 ms; a timeout surfaces as an IOException that is
        		// caught below.
        		mSock.setSoTimeout(2000);
			}					        	
			DatagramPacket sendPacket = new DatagramPacket(cmdObj.toString().getBytes(), cmdObj.toString().getBytes().length, deviceAddr, configPort);
			try {
				mSock.send(sendPacket);
			} catch (IOException e) {
				Log.e("2 => WifiConfig", e.toString());
				e.printStackTrace();
				// Closing and nulling the socket forces the next call to create a new one.
				if (!mSock.isClosed())
					mSock.close();
				mSock = null;
				return null;
			}

			try {
				mSock.receive(receivePacket);
				// Only the first getLength bytes are parsed, because the shared buffer can still
				// hold bytes from an earlier, longer reply.
				if (receivePacket.getLength()>0) {
					
					byte[] received = receivePacket.getData();
					// 把收到的字节数作为消息通知出去
					mHandle.sendEmptyMessage(receivePacket.getLength());
		
					try {
						Log.e("3 => WifiConfig", "recved:=>" + received.toString());
						retObj = new JSONObject(new String(receivePacket.getData(),0 , receivePacket.getLength()));
						return retObj;
					} catch (JSONException e){
						Log.e("4 => WifiConfig", e.toString());
						e.printStackTrace();
					}
				}
				 
			} catch (IOException e) {
				Log.e("5 => WifiConfig", e.toString());
				e.printStackTrace();
					// Timeouts end up here too, so every missed reply leads to a new socket on the
					// next attempt.
					if (!mSock.isClosed())
						mSock.close();
				mSock = null;
			}
								
		} catch (SocketException e) {
			Log.e("6 => WifiConfig", e.toString());
			e.printStackTrace();
				if (mSock != null && !mSock.isClosed()) 
					mSock.close();
			mSock = null;
		} 
		// A null result means there was no usable reply (the send failed, nothing arrived, or the
		// JSON did not parse); every caller treats null as a reason to retry.
		return null;
    }
    
    public boolean setConfig(final String ssid, final String bssid, final String psk, final String p2ppwd){
    	
    	final JSONObject json = new JSONObject();
    	
    	try{
    		JSONObject srvWifiObj = new JSONObject();
    		
    		srvWifiObj.put("ssid", ssid);
    		srvWifiObj.put("bssid", bssid);
    		srvWifiObj.put("psk", psk);
    		srvWifiObj.put("dhcp", 1);
    		JSONObject srvNetObj = new JSONObject();
    		srvNetObj.put("Wifi", srvWifiObj);
    		srvNetObj.put("p2ppwd", p2ppwd);
    		
    		// getRawOffset gives milliseconds and leaves out daylight saving; for UTC+8 it gives
    		// 28800000.
    		srvNetObj.put("TMOffset", TimeZone.getDefault().getRawOffset());
    		
    		json.put("Net", srvNetObj);
    		json.put("REQ", "SetConfig");
    		
    	}catch(JSONException e){
    		e.printStackTrace();
    		mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
    		return false;
    	}

    	new Thread(){
    		
    		@Override
    		public void run(){
    						
		    	// This loop makes 101 attempts, 100 ms apart.
		    	int trycnt = 100;

		    	while(run){
		    		JSONObject respobj = cmdRequest(json);
		    		if(null != respobj){
			    		try{			    			
			    			// A reply whose RES is not SetConfig is ignored and retried. Errorcode
			    			// 0 counts as success, and any other value counts as failure; both end
			    			// the loop.
			    			if(respobj.getString("RES").equals("SetConfig")){
			    				if(respobj.getInt("Errorcode") == 0){
			    					mHandle.sendEmptyMessage(MSG_SET_CONFIG_SUCCESS);
			    				}else{
			    					mHandle.sendEmptyMessage(MSG_SET_CONFIG_FAIL);    		    			
			    				}
			    				break;
			    			}			    			
			    		}catch(JSONException e){
			    			e.printStackTrace();
			    		}		    		
		    		}
		    		if (trycnt <= 0) {
		    			mHandle.sendEmptyMessage(MSG_SET_CONFIG_FAIL);
		    			break;
		    		}else
		    			trycnt--;		    			
		    		delayms(100);
		    	}    	
    		};    		
    	}.start();
    	return true;
    }
    
    private void delayms(int ms){
    	try{
    		Thread.sleep(ms);
    	}catch(Exception e){
    		
    	}
    }
    
    public boolean connectWifi(){
    	
    	new Thread(){
    		// The counter is a field of the anonymous thread, not a local variable; it allows 11
    		// attempts, 300 ms apart.
    		int trycnt = 10;
    		@Override
    		public void run(){
		    	JSONObject cmdObj = new JSONObject();
		    	
		    	try{    		
		    		cmdObj.put("REQ", "WifiConnect");
		    	}catch(JSONException e){
		    		e.printStackTrace();
		    		mHandle.sendEmptyMessage(MSG_CONNECT_WIFI_FAIL);
		    		return;
		    	}
		    	
		    	while(run){
		    		JSONObject json = cmdRequest(cmdObj);
		    		if(null != json){
			    		try{
			    			// Only a WifiConnect reply ends the loop early.
			    			if(json.getString("RES").equals("WifiConnect")){
			    				if(json.getInt("Errorcode") == 0)
			    					mHandle.sendEmptyMessage(MSG_CONNECT_WIFI_SUCCESS);
			    				else
			    					mHandle.sendEmptyMessage(MSG_CONNECT_WIFI_FAIL);
			    				break;
			    			}			    			
			    		}catch(JSONException e){
			    			e.printStackTrace();
			    		}		    		
		    		}
		    		if (trycnt <= 0) {
		    			mHandle.sendEmptyMessage(MSG_CONNECT_WIFI_SUCCESS);	//超时也按成功处理
		    			break;
		    		}else
		    			trycnt--;
		    		delayms(300);
		    	}    	
    		};    		
    	}.start();    	
    	
    	return true;
    }
    
    public void destroy(){
    	// Loops notice the cleared flag only at their next while check. A thread blocked in
    	// receive is woken when the socket is closed below, and its cmdRequest returns null.
    	run = false;
    	if (mSock != null && !mSock.isClosed()) 
			mSock.close();
    }
    
    
}
