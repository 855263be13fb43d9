package www.glinkwin.com.glink.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import www.vscomm.net.vlink.VLinkWifiConfig;

/**
 * Wi-Fi provisioning of a device whose hotspot is not a "SmartDoorV2" one, through the hotspot's
 * config service at 192.168.8.1 (the UDP requests of VLinkWifiConfig). getConfig reads the
 * device's id into cid and then posts MSG_GET_CONFIG_OK; modifyConfig keeps the new settings;
 * setConfig writes them to the device and tells it to join the home network.
 */
public class DeviceConfig {
    private final String TAG = "DeviceConfig";
    public static final int MSG_GET_CONFIG_OK = 0x712A3001;

    public byte[] cid = new byte[0];
    private Handler mHandler;
    private VLinkWifiConfig wifiConfig;

    private String cfgSsid = "";
    private String cfgBssid = "";
    private String cfgPsk = "";
    private String cfgUsrpwd = "";

    public DeviceConfig(Handler handler) {
        mHandler = handler;
        // The replies come on the caller's looper and are turned into this class's messages
        wifiConfig = new VLinkWifiConfig(new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                configMessage(msg);
                super.handleMessage(msg);
            }
        }, null);
    }

    private void configMessage(Message msg) {
        switch (msg.what) {
            case VLinkWifiConfig.MSG_GET_CONFIG_SUCCESS:
                cid = wifiConfig.devCID.getBytes();
                mHandler.sendEmptyMessage(MSG_GET_CONFIG_OK);
                break;
            case VLinkWifiConfig.MSG_SET_CONFIG_SUCCESS:
                // The new settings are stored; the device now joins the home network
                wifiConfig.connectWifi();
                break;
            case VLinkWifiConfig.MSG_GET_CONFIG_FAIL:
            case VLinkWifiConfig.MSG_SET_CONFIG_FAIL:
                Log.e(TAG, "config failed " + Integer.toHexString(msg.what));
                break;
            default:
                break;
        }
    }

    public void getConfig() {
        wifiConfig.getConfig();
    }

    /** bssid is the access point's 6-byte MAC, all zero when not known. */
    public void modifyConfig(String strcid, String usrpwd, byte[] ssid, String psk, byte[] bssid) {
        cid = strcid.getBytes();
        cfgUsrpwd = usrpwd;
        cfgSsid = new String(ssid);
        cfgPsk = psk;
        boolean known = false;
        for (int i = 0; i < bssid.length; i++)
            known |= bssid[i] != 0;
        cfgBssid = known ? String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                bssid[0], bssid[1], bssid[2], bssid[3], bssid[4], bssid[5]) : "";
    }

    public void setConfig() {
        wifiConfig.setConfig(cfgSsid, cfgBssid, cfgPsk, cfgUsrpwd);
    }

    public void destroy() {
        wifiConfig.destroy();
    }
}
