/*
 * The screen has two actions. Back closes it and records nothing. Log out writes 88 into the
 * logout flag and closes; this screen does no account work itself.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;

/**
 * App settings opened from the main screen (request 88). Log out only marks
 * ActivityResultCode.logout; the main screen then clears the account and exits.
 */
public class Setting extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.setting_logout:
                // 88 matches the request code in the class comment, so the main screen can tell
                // this logout apart.
                ActivityResultCode.setLogout(88);
                finish();
                break;
            default:
                break;
        }
    }
}
