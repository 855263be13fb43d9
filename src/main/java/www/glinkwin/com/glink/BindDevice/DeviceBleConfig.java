/*
 * Runs as a chain of messages on one Handler. Next checks the input, fills Param with the home
 * network, name and a random 8-character password, takes SYWBle's handler and connects. SYWBle's
 * messages then drive each step: write point found, ask for the key; key given, send the settings;
 * settings taken, bind through UsrMgr. The blocking calls run on short threads that report back
 * with the local message codes. Any failure goes to configFailed, which drops the link and enables
 * Next again for a retry.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

/**
 * For the Bluetooth device chosen in Device_add (Param.cid, its 17-character name): asks the
 * home Wi-Fi and the device's name, gets the device's key and sends them with a new device
 * password over SYWBle, and once the device has taken them binds it to the account like
 * Device_bind_now.
 */
public class DeviceBleConfig extends Activity implements View.OnClickListener {
    private final String TAG = "DeviceBleConfig";
    /**
     * These local codes share the switch in messageProcess with the codes SYWBle sends.
     */
    private final int MSG_SEND_FAIL = 1118901;
    private final int MSG_BIND_OK = 1118902;
    private final int MSG_BIND_FAIL = 1118903;

    private EditText edit_ssid, edit_wifipwd, edit_name;
    private TextView tv_status;
    private SYWBle ble;
    private Handler handler;
    /**
     * True from the moment the device takes the settings until a failure. It lets only the first
     * SETPWDOK start a bind, and it stops a disconnect after that point from counting as a
     * failure.
     */
    private boolean configured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ble_config);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        ((TextView) findViewById(R.id.config_device)).setText(Param.cid);
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        edit_name = (EditText) findViewById(R.id.edit_name);
        tv_status = (TextView) findViewById(R.id.config_status);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.config_next).setOnClickListener(this);

        Map<String, String> wifi = new HashMap<String, String>();
        if (WifiMgr.getWifiSSID(this, wifi)) {
            edit_ssid.setText(wifi.get("ssid"));
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The shared instance; it gets this screen's handler only when Next is pressed.
        ble = SYWBle.getInstance(this);
    }

    private void messageProcess(Message msg) {
        switch (msg.what) {
            case SYWBle.BLE_MSG_FIND_CTRLPOINT:
                // The write point is ready: ask for the key, proved with the password of a device
                // not set up yet (none)
                new Thread() {
                    @Override
                    public void run() {
                        // initPwd also clears the stored key to zeros before the request. A
                        // nonzero return means the command could not be sent.
                        SmartDoorCtrl.initPwd(new byte[0]);
                        if (ble.doorwayGetkeyCommand() != 0)
                            handler.sendEmptyMessage(MSG_SEND_FAIL);
                    }
                }.start();
                break;
            case SYWBle.BLE_MSG_GETPWDOK:
                // Key given: send the home network, name and new password with it
                new Thread() {
                    @Override
                    public void run() {
                        // Param was filled in onClick before connecting. getBytes uses the
                        // platform's default charset.
                        int ret = ble.doorwayCommandSetPwdSSIDPWD(Param.ssid.getBytes(), Param.psk.getBytes(),
                                Param.devName.getBytes(), Param.usrpwd.getBytes());
                        if (ret != 0)
                            handler.sendEmptyMessage(MSG_SEND_FAIL);
                    }
                }.start();
                break;
            case SYWBle.BLE_MSG_SETPWDOK:
                if (!configured) {
                    configured = true;
                    tv_status.setText(getString(R.string.str_bind_mydevice_now));
                    bindDevice();
                }
                break;
            case SYWBle.BLE_MSG_DISCONNECT:
                // A drop before the settings are taken is a failure. After that, binding goes over
                // the network and no longer needs the link.
                if (!configured)
                    configFailed();
                break;
            case SYWBle.BLE_MSG_PWDERR:
            case MSG_SEND_FAIL:
            case MSG_BIND_FAIL:
                configFailed();
                break;
            case MSG_BIND_OK:
                ActivityResultCode.setRestartMainList(1);
                Toast.makeText(this, getString(R.string.str_bind_mydevice_ok), Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Resets configured and enables Next, which onClick disabled, so the whole sequence can be run
     * again.
     */
    private void configFailed() {
        Log.e(TAG, "config failed");
        configured = false;
        ble.disconnect();
        tv_status.setText(getString(R.string.scr_ble_config_failed));
        findViewById(R.id.config_next).setEnabled(true);
    }

    private void bindDevice() {
        // The advertised name is the id followed by '*'
        final String cid = Param.cid.substring(0, 16);
        new Thread() {
            @Override
            public void run() {
                UsrMgr usrmgr = UsrMgr.getInstance(DeviceBleConfig.this);
                // The bind is tried only after Login returns 0. getUserData runs only on success,
                // before the result is handed back to the main thread.
                if (usrmgr.Login() == 0 && usrmgr.BindDevice(cid, Param.usrpwd, Param.devName) == 0) {
                    usrmgr.getUserData();
                    handler.sendEmptyMessage(MSG_BIND_OK);
                } else {
                    handler.sendEmptyMessage(MSG_BIND_FAIL);
                }
            }
        }.start();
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
                Param.devName = name;
                // A new password is made on each press, so a retry sends a fresh one.
                Param.usrpwd = Device_bind_now.getRandomString(8);
                configured = false;
                // Device_add lets go of the Bluetooth handler when it stops, so it is taken here
                ble.setHandler(handler);
                // A connect that fails at once goes straight to configFailed; otherwise the button
                // stays disabled until a failure or the end.
                if (ble.connect(Param.cid)) {
                    v.setEnabled(false);
                    tv_status.setText(getString(R.string.str_ble_linking));
                } else {
                    configFailed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The handler is let go before the link is dropped, the reverse of onClick's order.
        ble.setHandler(null);
        ble.disconnect();
        super.onDestroy();
    }
}
