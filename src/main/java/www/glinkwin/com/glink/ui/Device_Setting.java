/*
 * The activity takes the device pushed by its caller and shows its name. For an SSUDP device it
 * finds the device's index in SSUDPClientGroup and embeds the safety fragment with that index,
 * handing itself over as the fragment's save button listener. Save does nothing until a listener
 * has been registered through setOnsaveDeviceInfoListener. Remove asks for confirmation first;
 * with an account, the server unbind must succeed before anything local changes.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.vscomm.net.vlink.VLinkParam;

/**
 * Settings of one device (VDevice through VLinkParam). For an SSUDP device it hosts
 * Device_safety_setting, whose rules Save sends to the device. Remove unbinds the device from the
 * account, drops it from the local list and asks the main list to reload.
 */
public class Device_Setting extends FragmentActivity implements View.OnClickListener {

    /**
     * Callback that the Save button calls; the activity holds no saving logic of its own.
     */
    public interface onSaveDeviceInfo {
        void saveDeviceInfo();
    }

    /**
     * Null until someone registers; onClick checks for that, so Save is silently ignored until
     * then.
     */
    private onSaveDeviceInfo mOnSaveDeviceInfo;
    private VDevice vDevice;

    public void setOnsaveDeviceInfoListener(onSaveDeviceInfo listener) {
        mOnSaveDeviceInfo = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        vDevice = (VDevice) VLinkParam.popParam(getIntent());
        ((TextView) findViewById(R.id.device_setting_name)).setText(vDevice.device.name);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.device_setting_save).setOnClickListener(this);
        findViewById(R.id.device_setting_remove).setOnClickListener(this);

        // The alarm rules live on SSUDP devices only
        if (vDevice.sclient == null) {
            // Without an SSUDP client no fragment is added, so the frame stays empty and only
            // Remove is offered.
            findViewById(R.id.device_setting_save).setVisibility(View.GONE);
            return;
        }
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        int position = 0;
        // The search compares by identity, not equals; if the device is not in the group the loop
        // ends at group.size(), e.g. 3 for a group of three.
        while (position < group.size() && group.getDevice(position) != vDevice)
            position++;
        // The fragment learns which device to edit only through the index in its arguments.
        Device_safety_setting safety = new Device_safety_setting();
        Bundle args = new Bundle();
        args.putInt("device_position", position);
        safety.setArguments(args);
        safety.setSaveButtonClickListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.device_setting_frame, safety).commit();
    }

    private void removeDevice() {
        String cid = vDevice.device.strcid;
        // In no-user mode the server is skipped and only the local records are changed.
        if (!ObveRa_2.nouser) {
            UsrMgr usrmgr = UsrMgr.getInstance(this);
            // Login runs before the unbind; a nonzero result from either stops here, leaving the
            // local list and database untouched.
            if (usrmgr.Login() != 0 || usrmgr.UnBindDevice(cid) != 0) {
                Toast.makeText(this, getString(R.string.scr_remove_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // Refreshes the account's data now that the server no longer lists the device.
            usrmgr.getUserData();
        }
        // Out of the guest's list too, so the next start does not bring it back
        DataBase.getInstance().updateDevice(cid, "nouser=0");
        SSUDPClientGroup.getInstance().removeDevice(cid);
        // Set before finish so the main list sees the flag when it comes back.
        ActivityResultCode.setRestartMainList(1);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.device_setting_save:
                if (mOnSaveDeviceInfo != null)
                    mOnSaveDeviceInfo.saveDeviceInfo();
                break;
            case R.id.device_setting_remove:
                // Removal happens only from the positive button; Cancel just closes the dialog.
                new AlertDialog.Builder(this).setMessage(getString(R.string.str_set_remove_device_sure))
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDevice();
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancle), null).show();
                break;
            default:
                break;
        }
    }
}
