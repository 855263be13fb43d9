/*
 * Holds the app's devices in one process-wide instance, keyed by the "cid" string. addDevice
 * builds a VDevice from a JSON record and stores it unless that cid is already present, and
 * removeDevice drops the entry and calls its destroy. getInstance(Context) must run once before
 * the no-argument getInstance, which otherwise returns null. The first context is kept for every
 * VDevice built later.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;

public class SSUDPClientGroup {
	private static SSUDPClientGroup singleton;
	private static Context mCtx;
	public WifiManager mWifimgr;
	public HashMap <String, VDevice> vDeviceHashMap = new HashMap <String, VDevice>();
	
	/**
	 * Walks the map's keys in HashMap iteration order, which is not insertion order, counting
	 * index down to 0. An index that is negative or at least size() yields null.
	 */
	public VDevice getDevice(int index) {
		for (String mykey : vDeviceHashMap.keySet()) {                     
			if (index == 0) {
				return getDevice(mykey);
			}
			index --;
		}
		return null;
	}
	
	public VDevice getDevice(String mykey) {
		return vDeviceHashMap.get(mykey);
	}
	
	public boolean removeDevice(String mykey) {
		VDevice vDevice = getDevice(mykey);
		if (vDevice != null) {
			vDeviceHashMap.remove(mykey);
			vDevice.destroy();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false and adds nothing when the cid is already stored, or when any of the six fields
	 * is missing or can't be read as its type, since each getString or getInt then throws
	 * JSONException.
	 */
	public boolean addDevice(JSONObject jobj) {
		VDevice vDevice;
		try {
			if (vDeviceHashMap.get(jobj.getString("cid")) == null) {
				vDevice = new VDevice(mCtx,
						        jobj.getString("cid"),
						        jobj.getString("pwd"),
						        jobj.getString("name"),
						        jobj.getString("uuid"),
						        jobj.getInt("shared"),
						        jobj.getString("customer")
						        );
				vDeviceHashMap.put(jobj.getString("cid"), vDevice);
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public int size() {
		return vDeviceHashMap.size();
	}
	
	
    public int clientCounts() {
    	return vDeviceHashMap.size();
    }
	
	public static boolean isvalued() { return !(singleton == null); }
	
	public static SSUDPClientGroup getInstance() {
		return singleton;
	}

    public static SSUDPClientGroup getInstance(Context context) {
        if (singleton == null) {
        	mCtx = context;
            singleton = new SSUDPClientGroup(context);
        }
        return singleton;
    }
    
    private SSUDPClientGroup(Context context) {
		if (context != null) {
			mCtx = context;
			mWifimgr = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		}
		// Handler() binds to the constructing thread's Looper, so the first getInstance(Context)
		// must run on a thread that has one, such as the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		// Runs for the life of the process, posting an empty message with what 0 each second;
		// handleMessage only passes it to the base class.
		new Thread()
		{   
			public void run()
		    {
				while(true)
				{   
				    delayms(1000);
				    handler.sendEmptyMessage(0);
				} 
			}  
		}.start();
	}
    
	private Handler handler;
    int setip=0;
	
	private void delayms(int ms)
	{   
		try{   
			Thread.sleep(ms);  
		}
		catch(InterruptedException e)
		{   
			e.printStackTrace();  
		}  
	}
	
	
    /**
     * 将整数形式的IP转换为点分字符串
     * 
     */
    private String intToIp(int i) {
    	return (( i	      ) & 0xFF) + "." +
              ((i >>  8 ) & 0xFF) + "." +
              ((i >> 16 ) & 0xFF) + "." +
              (( i >> 24  ) & 0xFF);
    }
}
