package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.vscomm.net.vlink.VLinkParam;

/**
 * Menu of one device (VDevice through VLinkParam), opened from the device name in the list of the
 * other brands: its alarm messages, a voice call and its settings. Messages and voice call need
 * an SSUDP device. Whatever the chosen screen returns closes the menu too.
 */
public class SmartDoorFunctionDlg extends Activity implements View.OnClickListener {
    private VDevice vDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartdoor_function);
        vDevice = (VDevice) VLinkParam.popParam(getIntent());

        ((TextView) findViewById(R.id.func_title)).setText(vDevice.device.name);
        ((TextView) findViewById(R.id.func_alarm)).setText(vDevice.device.strAlarmTitle);
        findViewById(R.id.func_message).setOnClickListener(this);
        findViewById(R.id.func_voice).setOnClickListener(this);
        findViewById(R.id.func_setting).setOnClickListener(this);
        findViewById(R.id.func_cancel).setOnClickListener(this);
        if (vDevice.sclient == null) {
            findViewById(R.id.func_message).setVisibility(View.GONE);
            findViewById(R.id.func_voice).setVisibility(View.GONE);
        }
    }

    private void open(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        VLinkParam.pushParam(intent, vDevice);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.func_message:
                open(PushMessageList.class);
                break;
            case R.id.func_voice:
                open(Voice_call.class);
                break;
            case R.id.func_setting:
                open(Device_Setting.class);
                break;
            case R.id.func_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
