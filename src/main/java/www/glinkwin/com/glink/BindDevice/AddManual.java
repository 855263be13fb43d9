/*
 * Checks the three fields in order, uppercasing the id first, and shows a toast for the first rule
 * that fails, leaving the screen open. Only when every check passes is the device written to the
 * local database and the main list marked for restart before the screen closes.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * Adds a device by id, password and name to the local device list, for use without an account.
 */
public class AddManual extends Activity implements View.OnClickListener {
    private EditText edit_cid, edit_pwd, edit_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_manual);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        edit_cid = (EditText) findViewById(R.id.edit_cid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        edit_name = (EditText) findViewById(R.id.edit_name);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.device_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.device_save:
                // Same checks as the manual entry of Device_add
                String strcid = edit_cid.getText().toString().toUpperCase();
                String strpwd = edit_pwd.getText().toString();
                String devicename = edit_name.getText().toString();
                // Exactly 16 characters: a 15- or 17-character id is refused.
                if (strcid.length() != 16) {
                    Toast.makeText(this, getString(R.string.str_cid_lens_err), Toast.LENGTH_LONG).show();
                    return;
                }
                // Any password of at least 5 characters passes; there is no upper limit.
                if (strpwd.length() < 5) {
                    Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
                    return;
                }
                if (devicename.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // A duplicate is judged against the devices already in the running client group,
                // not by a query of the database.
                if (SSUDPClientGroup.getInstance().getDevice(strcid) != null) {
                    Toast.makeText(this, getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
                    return;
                }
                DataBase.getInstance().addDevice(this, strcid, devicename, strpwd);
                // Marks the main list for restart, as DeviceBleConfig does after a successful
                // bind.
                ActivityResultCode.setRestartMainList(1);
                finish();
                break;
            default:
                break;
        }
    }
}
