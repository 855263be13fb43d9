/*
 * Manages the phone's Wi-Fi link to a device access point through the platform WifiManager and
 * ConnectivityManager. An AP counts as a device AP when wifiAPFilter finds "SmartDoor" in its
 * SSID. apConnect drops the current link and joins that open AP, recording the new id in curnetid.
 * setOldnetworkid stores the router's network id so that apDisconnect can re-enable it after the
 * device AP's saved configs are removed. setWifiSSID and getWifiSSID keep the last router SSID and
 * BSSID in GlobalValue, and "apssid" holds the device SSID between calls. The static-IP helpers
 * reach hidden IpConfiguration members through reflection.
 */
package www.glinkwin.com.glink.usrmgr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiMgr {
	private final static String TAG = "WifiMgr";
	/**
	 * Security types for createWifiConfig; apConnect passes only WIFICIPHER_NOPASS.
	 */
	private final static int WIFICIPHER_NOPASS = 0;
	private final static int WIFICIPHER_WEP = 1;
	private final static int WIFICIPHER_WPA = 2;
	
	/**
	 * Network id to return to after leaving the device AP; -1 means none is recorded. Set only by
	 * setOldnetworkid and read by getOldWifiNetworkId.
	 */
	private static int oldnetworkid = -1;
	/**
	 * Id returned by the last successful addNetwork in apConnect, re-enabled by
	 * enableCurrentNetid; it has no value until apConnect succeeds.
	 */
	private static int curnetid;

	// 判断当前是否是调试版
	private static boolean isDebugVersion(Context context) {
		try {
			ApplicationInfo appInfo = context.getApplicationInfo();
			// Returns true when the app is built debuggable; any exception while reading the flags
			// yields false.
			return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Treats an SSID as a device AP when it is at least 8 characters long and contains
	 * "SmartDoor". For example "SmartDoor_A1" gives true and "HomeNet" gives false. The test is
	 * case-sensitive and matches the text anywhere, even inside surrounding quotes.
	 */
	public static boolean wifiAPFilter(String ssid){
		if(ssid.length() < 8){
			return false;
		}

		if( ssid.indexOf("SmartDoor") < 0){
			return false;
		}

		return true;
	}

	// 删除与ssid相同的配网信息
	public static void deleteAllConfig(Context context, String ssid) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean removed = false;
		if (isDoubleQuotation())
			ssid = "\"" + ssid + "\"";

		List<WifiConfiguration> list = manager.getConfiguredNetworks();
		for (WifiConfiguration config : list) {
			if (config.SSID.equals(ssid)) {
				manager.removeNetwork(config.networkId);
				removed = true;
			}
		}
		if (removed)
			manager.saveConfiguration();
	}

	// 检查是否记录
	private static WifiConfiguration isExist(WifiManager manager, String SSID) {
		try {
			List<WifiConfiguration> list = manager.getConfiguredNetworks();
			for (WifiConfiguration config : list) {
				if (config.SSID.equals(SSID))
					return config;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Drops the first and last character of either name that starts with a quote, then compares.
	 * For example "\"SmartDoor01\"" and "SmartDoor01" are equal. Both strings must be non-empty.
	 */
	public static boolean ssidIsEqu(String first, String second) {
		String s1 = first;
		if (first.charAt(0) == '\"')
			s1 = first.substring(1, first.length() - 1);
		String s2 = second;
		if (second.charAt(0) == '\"')
			s2 = second.substring(1, second.length() - 1);
		return s2.equals(s1);
	}
	
	// 如果当前连接的是设备AP，需要断开并删除ssid
	public static void disconnectAP(Context context) {
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (manager.isWifiEnabled() == true) {
				String ssid = manager.getConnectionInfo().getSSID().toString();
				if (ssid.charAt(0) == '\"')
					ssid = ssid.substring(1, ssid.length() - 1);

				if (WifiMgr.wifiAPFilter(ssid)) {
					apDisconnect(context, ssid);
				}
			}
		} catch (Exception e) {}
	}
	
	// 保存当前连接的路由器的ssid和bssid，设备AP除外
	@SuppressLint("NewApi")
	public static void setWifiSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		String ssid = wifiinfo.getSSID().toString();
		// These values appear when no SSID is available, and storing them would overwrite the last
		// good router name.
		if (ssid.equals("<unknown ssid>") || ssid.equals("0x"))
			return;
		if(ssid.charAt(0) == '\"'){
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		
		// Device APs are never stored, so the saved pair always names the last router.
		if(wifiAPFilter(ssid)){
			return;
		}
		
		GlobalValue.Write(context, "wifissid", ssid);
		String bssid = wifiinfo.getBSSID();
		GlobalValue.Write(context, "wifibssid", bssid);
	}
	
	// 返回的路由器的保存的ssid，需要判断是否有值
	public static boolean getWifiSSID(Context context, Map<String, String> result) {
		String wifiSSID = GlobalValue.Read(context, "wifissid");
		String wifiBSSID = GlobalValue.Read(context, "wifibssid");
		// A stored SSID must be longer than one character to count. The BSSID is copied as read
		// and may be null.
		if (wifiSSID != null && wifiSSID.length() > 1) {
			result.put("ssid", wifiSSID);
			result.put("bssid", wifiBSSID);
			return true;
		}
		return false;
	}

	//如果连接了商家AP上，应该是断开商家AP
	public static void disconnectWifiAP(Context context) {
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (manager.isWifiEnabled() == true) {
				// The SSID keeps its quotes here; the substring test in wifiAPFilter still matches
				// inside them.
				String ssid = manager.getConnectionInfo().getSSID().toString();
				if (WifiMgr.wifiAPFilter(ssid))
					manager.disconnect();
			}
		} catch (Exception e) {}
	}

	//是否已经连接AP
	public static Boolean isApConnect(Context context){
		// Passes the SSID with any quotes, which wifiAPFilter tolerates.
		return WifiMgr.wifiAPFilter(currentConnection(context).getSSID());	
	}
	
	//获取连接上的WiFi信息
	public static WifiInfo currentConnection(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo();
	}

	// 是否已连接到指定AP并获取到ip
	public static boolean apIsUp(Context context, String apSsid) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String ssid = info.getSSID();
		// Requires the SSID to match apSsid, ignoring quotes, and the address from getIpAddress to
		// have every bit of the 0x8a8c0 mask set.
		if (ssid != null && ssidIsEqu(apSsid, ssid)  && (info.getIpAddress() & 0x8a8c0) == 0x8a8c0)
		// 连上了
			return true;
		return false;
	}

	// 是否已获取到ip
	public static boolean ipIsUp(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String ssid = info.getSSID();
		// Same address mask test as apIsUp, but the SSID only has to be non-null.
		if (ssid != null  && (info.getIpAddress() & 0x8a8c0) == 0x8a8c0)
		// 连上了
			return true;
		return false;
	}

	// 创建对象
	private static Object newInstance(String className) throws ClassNotFoundException, 
		IllegalArgumentException, NoSuchMethodException, InstantiationException, 
		IllegalAccessException, InvocationTargetException { 
		// Runs the public no-argument constructor of the named class.
		return newInstance(className, new Class[0], new Object[0]); 
	} 
	private static Object newInstance(String className, Class[] parameterClasses, 
		Object[] parameterValues) throws NoSuchMethodException, 
		IllegalArgumentException, ClassNotFoundException, InstantiationException, 
		IllegalAccessException, InvocationTargetException { 
			Class cl = Class.forName(className); 
			// getConstructor finds only public constructors whose parameter types match exactly.
			Constructor cons = cl.getConstructor(parameterClasses); 
			return cons.newInstance(parameterValues); 
	}

	// 获取枚举常量中的常量
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object getEnumValue(String enumClassName, String enumValue)
		throws ClassNotFoundException { 
		Class enumClz = Class.forName(enumClassName); 
		// Resolves a constant such as STATIC by name in an enum that the compiler cannot see.
		return Enum.valueOf(enumClz, enumValue); 
	}

	// 设置某个变量的值
	private static void setField(Object object, String fieldName, Object value) 
		throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException { 
			// getDeclaredField looks only at the object's own runtime class, not its superclasses,
			// and field.set fails on a field that is not accessible.
			Field field = object.getClass().getDeclaredField(fieldName); 
			field.set(object, value); 
	}

	// 获取某个变量的值
	private static Object getField(Object object, String fieldName) throws IllegalArgumentException, 
		IllegalAccessException, NoSuchFieldException { 
		Field field = object.getClass().getDeclaredField(fieldName); 
		return field.get(object); 
	}
	
	// 调用某个对象的函数
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void callMethod(Object object, String methodName, String[] parameterTypes, 
		Object[] parameterValues) throws IllegalArgumentException, NoSuchMethodException, 
		IllegalAccessException, InvocationTargetException, ClassNotFoundException { 
		// Parameter types are given as class names and loaded with Class.forName;
		// getDeclaredMethod then searches only the runtime class of the object.
		Class c_parameterTypes[] = new Class[parameterTypes.length]; 
		for (int i = 0; i < c_parameterTypes.length; i++) { 
			c_parameterTypes[i] = Class.forName(parameterTypes[i]); 
		} 
		Method method = object.getClass().getDeclaredMethod(methodName, c_parameterTypes); 
		method.invoke(object, parameterValues); 
	}
	
	// 转换ip地址
	public static String intToIp(int ip) {  
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."  + (ip >> 24 & 0xFF);  
	}
	
	// 设置静态IP
	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	public static void setStaticIpConfiguration(WifiManager manager, WifiConfiguration config, 
		InetAddress ipAddress, int prefixLength, InetAddress gateway,  
		InetAddress[] dns) throws ClassNotFoundException, IllegalArgumentException, 
		IllegalAccessException, NoSuchFieldException, InvocationTargetException, 
		NoSuchMethodException, InstantiationException {  
		// First set up IpAssignment to STATIC.
		Object enumValue = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
		// The assignment must be STATIC before the static settings are attached.
		callMethod(config, "setIpAssignment", new String[] { "android.net.IpConfiguration$IpAssignment" },
				new Object[] { enumValue });

		// Then set properties in StaticIpConfiguration.
		Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
		Object linkAddress = newInstance("android.net.LinkAddress", new Class[] { 
			InetAddress.class, int.class }, 
			new Object[] { ipAddress,prefixLength });

		setField(staticIpConfig, "ipAddress", linkAddress);
		setField(staticIpConfig, "gateway", gateway);
		// The existing DNS list of the new StaticIpConfiguration is reused, emptied and refilled
		// from dns in order.
		ArrayList dnsServers = (ArrayList) getField(staticIpConfig, "dnsServers");
		dnsServers.clear();
		for (int i = 0; i < dns.length; i++) {
			dnsServers.add(dns[i]);
		}
		callMethod(config, "setStaticIpConfiguration", 
			new String[] { "android.net.StaticIpConfiguration" }, 
			new Object[] { staticIpConfig });
		// After updating and saving, the config is added again. The network returned is disabled,
		// then enabled with disableOthers true, and a success waits 3 seconds on the calling
		// thread before logging.
		manager.updateNetwork(config);
		manager.saveConfiguration();
		int netid = manager.addNetwork(config);
		manager.disableNetwork(netid);
		if (manager.enableNetwork(netid, true)) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			Log.e("++", "连接WiFi成功");
		} else {
			Log.e("++", "连接WiFi失败 --IP不可用");
		}
	}

	// wifi数据变更
	@SuppressWarnings("unused")
	static void changeWifiConfiguration(Context context, WifiConfiguration config, Boolean dhcp, String IP, String DNS,
			String gateway) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (!manager.isWifiEnabled())
			return;
		try { 
			// The IpAssignment enum class is taken from the config's current value, so no hidden
			// class name is needed here.
			Class ipAssignmentClass = config.getClass().getMethod("getIpAssignment").invoke(config).getClass();
			boolean b = true;
			Object staticIpConfig = config.getClass().getMethod("getStaticIpConfiguration").invoke(config);
			if (dhcp) {
				// Set ip dhcp
				config.getClass().getMethod("setIpAssignment", ipAssignmentClass).invoke(config, Enum.valueOf(ipAssignmentClass,
						"DHCP"));
				// Switching to DHCP clears any existing static settings so they do not linger in
				// the config.
				if (staticIpConfig != null) {
					staticIpConfig.getClass().getMethod("clear").invoke(staticIpConfig);
				}
			} else {
				// Set ip
				config.getClass().getMethod("setIpAssignment", ipAssignmentClass).invoke(config, Enum.valueOf(ipAssignmentClass,
						"STATIC"));
				if (staticIpConfig == null) {
					// A config with no static settings gets a new StaticIpConfiguration before its
					// fields are set.
					staticIpConfig = Class.forName("android.net.StaticIpConfiguration").newInstance();
				}
				// Set ip address, prefix length 24 = 255.255.255.0
				Object linkAddressInstance = LinkAddress.class.getConstructor(new Class[] { InetAddress.class,
						int.class }).newInstance(
						new Object[] { InetAddress.getByName(IP), 24 });
				// getField, unlike setField above, finds only public fields, but it also searches
				// superclasses.
				staticIpConfig.getClass().getField("ipAddress").set(staticIpConfig, linkAddressInstance);

				// Set gateway
				staticIpConfig.getClass().getField("gateway").set(staticIpConfig, InetAddress.getByName(gateway));

				// Set DNS
				List<InetAddress> dnsList = (List<InetAddress>) staticIpConfig.getClass().getField("dnsServers").get(staticIpConfig);
				dnsList.clear();

				// Only the single DNS address given is kept.
				dnsList.add(InetAddress.getByName(DNS));

				config.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass()).invoke(config, staticIpConfig);
			}

			// Each step runs only if the one before it succeeded: updateNetwork must return an id
			// other than -1, then saveConfiguration must return true, before reassociate applies
			// the change. Any reflection or lookup failure is printed and the config is left
			// unsaved.
			int netid = manager.updateNetwork(config);
			if (netid != -1) {
				b = true;
			} else {
				b = false;
			}
			if (b) {
				b = manager.saveConfiguration();
			}
			if (b) {
				manager.reassociate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 根据加密类型创建wifi配置
	private static WifiConfiguration createWifiConfig(Context context, String ssid, String password, int type) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.allowedAuthAlgorithms.clear();
		configuration.allowedGroupCiphers.clear();
		configuration.allowedKeyManagement.clear();
		configuration.allowedPairwiseCiphers.clear();
		configuration.allowedProtocols.clear();
		// The SSID is quoted the same way as in deleteAllConfig, so isExist can find an earlier
		// entry for it.
		if (isDoubleQuotation())
			ssid = "\"" + ssid + "\"";
		configuration.SSID = ssid;

		// Any saved config with the same SSID is removed first, so the addNetwork that follows
		// does not collide with stale settings.
		WifiConfiguration tempConfig = WifiMgr.isExist(manager, ssid);
		if (tempConfig != null) {
			manager.removeNetwork(tempConfig.networkId);
			manager.saveConfiguration();
		}
		if (type == WifiMgr.WIFICIPHER_NOPASS) {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiMgr.WIFICIPHER_WEP) {
			configuration.hiddenSSID = true;
			// Quotes mark the WEP key as an ASCII passphrase rather than hex.
			configuration.wepKeys[0] = "\"" + password + "\"";
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			configuration.wepTxKeyIndex = 0;
		} else if (type == WifiMgr.WIFICIPHER_WPA) {
			// The WPA passphrase is quoted, and both TKIP and CCMP are allowed for group and
			// pairwise ciphers.
			configuration.preSharedKey = "\"" + password + "\"";
			configuration.hiddenSSID = true;
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			configuration.status = WifiConfiguration.Status.ENABLED;
		}
		configuration.priority = 0;
		return configuration;
	}

	//断开已经连入的AP并删除SSID设置
	public static void apDisconnect(Context context) {
		// The device SSID saved under "apssid" decides what to leave; a stored name of four
		// characters or fewer skips all work.
		String ssid = GlobalValue.Read(context, "apssid");
		if (ssid.length() > 4) {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			WifiInfo info = manager.getConnectionInfo();
			if (info != null) {
				if (ssidIsEqu(info.getSSID(), ssid)) {
					int netid = info.getNetworkId();
					if (netid != -1) {
						manager.disableNetwork(netid);
						
						manager.disconnect();
					}
					// Saved configs are deleted only when the current link is that AP.
					WifiMgr.deleteAllConfig(context, ssid);
				}
			}
			// Clears the stored AP name and records whatever network is current afterwards as the
			// one to return to.
			GlobalValue.Write(context, "apssid", "");
			setOldnetworkid(context);
		}
	}
	
	//断开已经连入的AP并删除SSID设置
	public static void apDisconnect(Context context, String ssid) {
		// The SSID is stored as the current device AP before the connection state is checked.
		GlobalValue.Write(context, "apssid", ssid);
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			if (info != null) {
				if (ssidIsEqu(info.getSSID(), ssid)) {
					int netid = info.getNetworkId();
					if (netid != -1) {
						manager.disableNetwork(netid);
						manager.disconnect();
					}
				}
			}

			// Only device APs have their saved configs deleted, so a router SSID passed here is
			// kept.
			if (WifiMgr.wifiAPFilter(ssid)) {
				WifiMgr.deleteAllConfig(context, ssid);
			}
			// Goes back to the network recorded by setOldnetworkid when there is one, and
			// otherwise lets the system reconnect on its own. Any exception is swallowed.
			int net = WifiMgr.getOldWifiNetworkId();
			if (net != -1) {
				manager.enableNetwork(net, true);
				manager.reconnect();
			} else {
				if (manager.isWifiEnabled()) {
					manager.reconnect();
				}
			}
		} catch (Exception e) {
		}
	}
	
	private static boolean isDoubleQuotation() {
		// True on API 17 (JELLY_BEAN_MR1) and above, the levels where this class quotes SSIDs.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			return true;
		}else return false;
	}
	
	public static void enableWifi(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!manager.isWifiEnabled()){
			manager.setWifiEnabled(true);
		}
	}
	
	//获取上次连接的网络
	public static int getOldWifiNetworkId() {
		return oldnetworkid;
	}
	public static void setOldnetworkid(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		// The value is reset first, so a missing connection or an id of -1 leaves "none recorded".
		oldnetworkid = -1;
		if (info != null) {
			int netid = info.getNetworkId();
			if (netid != -1) {// 设置以前连接的SSID
				oldnetworkid = netid;
			}
		}
	}
	
	//连接开放设备AP
	public static boolean apConnect(Context context, String ssid) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi is enabled if needed, then given a fixed 300 ms wait on the calling thread before
		// it is used.
		if (!manager.isWifiEnabled()) {
			manager.setWifiEnabled(true);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		WifiInfo info = manager.getConnectionInfo();
		if (info != null) {
			int netid = info.getNetworkId();
			// The current network is disabled before disconnecting so the system does not rejoin
			// it in place of the device AP.
			if (netid != -1) {
				manager.disableNetwork(netid);
			}
		}

		manager.disconnect();
		// Builds an open config, removing any earlier one with the same SSID. A failed add returns
		// false and leaves curnetid unchanged.
		int tempnetid = manager.addNetwork(WifiMgr.createWifiConfig(context, ssid, "", WIFICIPHER_NOPASS));
		if(tempnetid == -1){
			return false;
		}
		// disableOthers is true so the device AP is the only enabled network. The id is kept for
		// enableCurrentNetid even when enabling fails.
		boolean b = manager.enableNetwork(tempnetid, true);
		Log.e("apConnect", "enableNetwork=" + b);
		curnetid = tempnetid;
		return b;
	}
	
	//连接开放设备AP，断开后先等待；password未使用
	public static boolean apConnect(Context context, String ssid, String password) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (!manager.isWifiEnabled()) {
			manager.setWifiEnabled(true);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		WifiInfo info = manager.getConnectionInfo();
		if (info != null) {
			int netid = info.getNetworkId();
			if (netid != -1) {
				manager.disableNetwork(netid);
			}
		}

		manager.disconnect();
		// A further 300 ms pause after disconnecting, before the new config is added.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int tempnetid = manager.addNetwork(WifiMgr.createWifiConfig(context, ssid, "", WIFICIPHER_NOPASS));
		if(tempnetid == -1){
			return false;
		}
		boolean b = manager.enableNetwork(tempnetid, true);
		curnetid = tempnetid;
		return b;
	}
	
	public static void enableCurrentNetid(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Re-enables the network from the last successful apConnect and disables all others.
		manager.enableNetwork(curnetid, true);
	}
	
	//只提供wifi扫描功能，即调用startScan()
	public static List<ScanResult> wifiScan(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Only asks for a scan and always returns null.
		manager.startScan();
		return null;
	}
	
	/**
     * 判断当前wifi网络是否尚未连接完成
     *
     * @param context Context对象
     * @return true：当前是wifi网络且未处于已连接状态，false：已连接或不是wifi网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Results depend on DetailedState: OBTAINING_IPADDR or CONNECTING gives true, CONNECTED
        // gives false, and any other Wi-Fi state also gives true.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
        	if(networkInfo.getDetailedState() == DetailedState.OBTAINING_IPADDR
        			|| networkInfo.getDetailedState() == DetailedState.CONNECTING){
        		return true;
        	}
        	if(networkInfo.getDetailedState() == DetailedState.CONNECTED){
        		return false;
        	}
            return true;
        }
        return false;
    }
    
    /**
     * Android5.0以上用这个方法来请求wifi网络
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void bindWifiNetwork(Context context){
       // The runtime check protects devices below API 21. The request asks for a Wi-Fi network
       // with internet capability, and the callback's onAvailable body is empty.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
           ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkRequest.Builder req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

           cm.requestNetwork(req.build(),new ConnectivityManager.NetworkCallback(){
                    	@Override
                        public void onAvailable(Network network) {
                    	}
           });
       }
    }

    // 权限申请状态回调
    public interface OnPermissionCallbackListener {
        /**
         * Called with permissions granted; onDenied receives the names of the permissions that
         * were refused.
         */
        void onGranted();
        void onDenied(List<String> deniedPermission);
    }

}
