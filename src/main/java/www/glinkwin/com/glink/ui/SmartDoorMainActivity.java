/*
 * Builds the main screen: it picks a layout and one device-list fragment from ObveRa_2.type, shows
 * that fragment in a ViewPager, and wires the add-device and settings buttons. onCreate may start
 * MyService, stores the SSUDPClientGroup size, and then auto-logs in on a background thread.
 * DataBase devices are initialised only if that login succeeds. When a child screen returns,
 * onActivityResult reads flags in ActivityResultCode and compares the stored size. It then either
 * logs out and ends the process or reloads the device list. Exiting with the back key takes two
 * presses within two seconds.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BindDevice.AddManual;
import www.glinkwin.com.glink.BindDevice.Device_add;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.push.MyService;

/**
 * Main screen that hosts the camera-list pager. Both the layout and the list fragment are chosen
 * from ObveRa_2.type.
 */
public class SmartDoorMainActivity extends FragmentActivity {

    private Context context = this;
    private ViewPager pager;
    private RadioGroup rg;
    private RadioButton radio_camera;
    private RadioButton radio_play;
    private ArrayList<Fragment> mFragList;
    private MyFragmentPageAdapter pageAdapter;
    /**
     * Assigned only in the default branch of setData, so it stays null when the type selects one
     * of the other three list fragments.
     */
    private CameraGridViewList CamFrag;
    private ImageView device_add;
    private ImageView img_setting;
    /**
     * Set by the first back press and cleared by handler about 2000 ms later, so only a second
     * press inside that window exits.
     */
    private boolean Exit = false;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Exit = false;
        }
    };
    /**
     * Device count captured in onCreate. onActivityResult compares against it: with 3 clients
     * stored and 4 after an add, the list is reloaded.
     */
    private int clientcnt;

    /**
     * Returns true only when RECORD_AUDIO is already granted. It checks the permission and never
     * requests it.
     */
    private boolean voicePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);

        // An unrecognised type falls through to the final else, which uses the same layout as
        // AIDOOR but without the sub_type changes.
        if (ObveRa_2.type == ObveRa_2.YINGLONG)
            this.setContentView(R.layout.activity_yinglong_main);
        else if (ObveRa_2.type == ObveRa_2.OMKER) {
            this.setContentView(R.layout.activity_omker_main);
            ImageView iv = (ImageView) findViewById(R.id.id_title_logo);
            if (iv != null) {
                Configuration config = getResources().getConfiguration();
                // Only a CN country locale swaps the title logo. Any other locale keeps the
                // drawable the layout already sets.
                if (config.locale.getCountry().equals("CN")) {
                    Drawable d = getResources().getDrawable(R.drawable.omker_logo_ch);
                    iv.setImageDrawable(d);
                }
            }
        } else if (ObveRa_2.type == ObveRa_2.SMARTDOOR)
            this.setContentView(R.layout.activity_smartdoor_main);
        else if (ObveRa_2.type == ObveRa_2.JETWAY)
            this.setContentView(R.layout.activity_jetway_main);
        else if (ObveRa_2.type == ObveRa_2.VSAFE)
            this.setContentView(R.layout.activity_vsafe_main);
        else if (ObveRa_2.type == ObveRa_2.JUGUANG)
            this.setContentView(R.layout.activity_juguang_main);
        else if (ObveRa_2.type == ObveRa_2.JINSHANG)
            this.setContentView(R.layout.activity_jinshang_main);
        else if (ObveRa_2.type == ObveRa_2.FUCHANG)
            this.setContentView(R.layout.activity_fuchang_main);
        else if (ObveRa_2.type == ObveRa_2.CALIMET)
            this.setContentView(R.layout.activity_calimet_main);
        else if (ObveRa_2.type == ObveRa_2.AIDOOR) {
            this.setContentView(R.layout.activity_aidoor_main);
            // This branch needs the AIDOOR layout to contain both title_name and main_layout,
            // because neither lookup is checked for null.
            if (ObveRa_2.sub_type==ObveRa_2.JINSHANG){
                TextView tv =(TextView) findViewById(R.id.title_name);
                tv.setText(getText(R.string.app_name_jinshang));
                LinearLayout mainLayout=(LinearLayout)findViewById(R.id.main_layout);
                mainLayout.setBackgroundResource(R.drawable.jinshang_bk);

            }
        } else if (ObveRa_2.type == ObveRa_2.LINKCRAFT)
            this.setContentView(R.layout.activity_inkcfaft_main);
        else if (ObveRa_2.type == ObveRa_2.ALCANO)
            this.setContentView(R.layout.activity_alcano_main);
        else if (ObveRa_2.type == ObveRa_2.ISEEALL)
            this.setContentView(R.layout.activity_iseeall_main);
        else
            this.setContentView(R.layout.activity_aidoor_main);

        // A non-null ObveRa_2.appTitle overrides any title the layout or the sub_type branch
        // above already set.
        TextView tvTitle = (TextView) findViewById(R.id.title_name);
        if (tvTitle != null){
            if (ObveRa_2.appTitle != null)
                tvTitle.setText(ObveRa_2.appTitle);
        }

        voicePermission();

        initView();
        // MyService is started only when this flag is exactly 1.
        if (ObveRa_2.PUSH_ENABLE == 1) {
            Intent intent=new Intent(getBaseContext(), MyService.class);
            getBaseContext().startService(intent);
        }
        // The first SSUDPClientGroup lookup here receives this activity as context.
        clientcnt = SSUDPClientGroup.getInstance(this).size();

        // Auto-login runs off the UI thread, and not for a guest, whose mode it would clear. The
        // device list is initialised only if login succeeds.
        new Thread() {
            public void run() {
                if (!ObveRa_2.nouser && PasswdLogin.AutoLogin(SmartDoorMainActivity.this)) {
                    DataBase.getInstance().deviceInit(SmartDoorMainActivity.this);
                }
            }
        }.start();
    }

    /**
     * Turns an implicit service intent into an explicit one. Zero matching services, or two or
     * more, give null. Exactly one match gives a copy of the intent with that service's package
     * and class set as its component.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;

        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * setData must run first, because the adapter is built from mFragList. Every layout chosen in
     * onCreate must also contain image_setting, device_add and vPager, since these views are used
     * without null checks.
     */
    private void initView() {

        setData();
        FragmentManager fm = getSupportFragmentManager();
        img_setting = (ImageView) findViewById(R.id.image_setting);
        device_add = (ImageView) findViewById(R.id.device_add);
        device_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears any earlier logout value, so a stale 88 cannot trigger the logout path in
                // onActivityResult after this child screen returns.
                ActivityResultCode.logout = 0;
                // A guest goes straight to manual adding, while a logged-in user gets the
                // Device_add screen. Both use request code 0.
                if (ObveRa_2.nouser)
                    startActivityForResult(new Intent(context, AddManual.class), 0);
                else
                    startActivityForResult(new Intent(context, Device_add.class), 0);

            }
        });


        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page 0 gives the radio group the camera background; any other position gives the
                // play background.
                if (position == 0) {
                    rg.setBackgroundResource(R.drawable.radiobtn_camera);
                } else {
                    rg.setBackgroundResource(R.drawable.radiobtn_play);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        /**
         * image setting button.
         */
        img_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplication(), Setting.class);
                // Request code 88 is not read back. onActivityResult decides from
                // ActivityResultCode.logout instead of from requestCode.
                startActivityForResult(i, 88);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every branch adds exactly one fragment, and CamFrag keeps a reference only in the default
     * branch.
     */
    private void setData() {
        mFragList = new ArrayList<Fragment>();

        if (ObveRa_2.type == ObveRa_2.CALIMET) {
            mFragList.add(new CameraGridViewListCalimet());
        } else if (ObveRa_2.type == ObveRa_2.LINKCRAFT) {
            mFragList.add(new CameraGridViewListLinkCraft());
        } else if (ObveRa_2.type == ObveRa_2.ALCANO) {
            mFragList.add(new CameraGridViewListAlcano());
        } else {
            CamFrag = new CameraGridViewList();
            mFragList.add(CamFrag);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Current client count, compared with the value stored in onCreate to detect devices added
        // or removed in the child screen.
        int cnt = SSUDPClientGroup.getInstance().size();
        // Logout takes precedence: once logout is 88, no reload happens, even if the count
        // changed.
        if (ActivityResultCode.logout == 88) {
            // A guest has no stored account, so only a logged-in user's account is cleared before
            // the password entry is overwritten.
            if (!ObveRa_2.nouser)
                UsrMgr.getInstance(this).clearAccount();
            GlobalValue.Write(this, "LoginPwd", "reset");
            restartApplication();
        } else if (clientcnt != cnt
                || ActivityResultCode.restart_camera_list > 0) {
            Log.e("++++++++++", ">>>>>");


            // Rebuilds the device list. The restart flag is then reset so a later return reloads
            // only if the flag is set again or the count differs.
            DataBase.getInstance().deviceInit(this);
            ActivityResultCode.restart_camera_list = 0;
        }
    }

    /**
     * Sends the task to the background and ends the process. Nothing here starts the app again.
     */
    private void restartApplication() {
        moveTaskToBack(true);
        System.exit(0);
    }

    /**
     * Trace: a press at 0 ms sets Exit, shows the toast and posts a reset for 2000 ms. A second
     * press at 1500 ms finishes and exits, while one at 2500 ms only shows the toast again.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Exit) {
                finish();
                System.exit(0);
            } else {
                Exit = true;
                Toast.makeText(getApplicationContext(),
                        getString(R.string.str_double_click_exitapp),
                        Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessageDelayed(0, 2000);
            }
            // Super is not called for the back key, so the default back handling never runs. Only
            // the double-press logic above decides.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
