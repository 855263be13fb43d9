/*
 * Collects and checks the home Wi-Fi name, its password and the device name, then passes them to
 * Device_bind_now through Param. onCreate fills in the SSID and keeps that network's BSSID. On
 * Next, the BSSID is used only if the SSID was left unchanged, and it is turned from text into 6
 * bytes. The bind screen is started for a result, and any result closes this screen.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

/**
 * For the device hotspot chosen in Device_add (Param.dev): asks the home Wi-Fi the device is to
 * join and the device's name, puts them in Param and starts Device_bind_now. Its result ends
 * this screen too.
 */
public class DeviceWifiConfig extends Activity implements View.OnClickListener {
    private EditText edit_ssid, edit_wifipwd, edit_name;
    /**
     * homeSsid and strbssid stay empty when no network could be read, so any typed SSID gets an
     * empty BSSID.
     */
    private String homeSsid = "";
    private String strbssid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_config);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        ((TextView) findViewById(R.id.config_device)).setText(Param.dev.conName);
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        edit_name = (EditText) findViewById(R.id.edit_name);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.config_next).setOnClickListener(this);

        // The home network last seen by Device_add's scan
        Map<String, String> wifi = new HashMap<String, String>();
        if (WifiMgr.getWifiSSID(this, wifi)) {
            homeSsid = wifi.get("ssid");
            edit_ssid.setText(homeSsid);
            strbssid = wifi.get("bssid");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.config_next:
                String ssid = edit_ssid.getText().toString();
                String name = edit_name.getText().toString();
                if (ssid.length() < 1) {
                    Toast.makeText(this, getString(R.string.scr_ssid_null), Toast.LENGTH_LONG).show();
                    return;
                }
                if (name.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    return;
                }
                Param.ssid = ssid;
                Param.psk = edit_wifipwd.getText().toString();
                // The stored BSSID belongs to the stored network only
                Param.strbssid = ssid.equals(homeSsid) ? strbssid : "";
                // The bytes stay all zero unless the text splits into exactly 6 parts; an empty
                // string gives one part. Example: "a1:b2:c3:d4:e5:f6" gives 0xa1, 0xb2 and so on,
                // each part read as hex.
                Param.bssid = new byte[6];
                String[] mac = Param.strbssid.split(":");
                for (int i = 0; i < 6 && mac.length == 6; i++)
                    Param.bssid[i] = (byte) Integer.parseInt(mac[i], 16);
                Param.devName = name;
                // Request code 0; onActivityResult does not look at the code or the result.
                startActivityForResult(new Intent(this, Device_bind_now.class), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes on every result, cancel included, so leaving the bind screen by any way also closes
     * this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
