/*
 * Runs the pairing of one device with the user's account, as a screen that first opens the system
 * Wi-Fi settings and then works in the background. The device family is chosen from
 * Param.dev.conName, and that choice picks both the config helper (DeviceConfig or
 * VLinkWifiConfig) and the handler method that reads its messages. A worker thread steps through
 * bindStep: it waits for an IP link, asks the device for its config, writes Wi-Fi details and a
 * fresh random password to it, then binds the device's cid to the account through UsrMgr. The
 * handler on the UI thread and the worker share bindStep, loop_wait and run, and use them to move
 * each other forward or stop each other.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.DeviceConfig;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;
import www.vscomm.net.vlink.VLinkWifiConfig;

public class Device_bind_now extends Activity implements  View.OnClickListener
{
    private final int MSG_CONNECT=1118801;
    private final int MSG_GET_CONFIG=1118802;
    private final int MSG_BIND_NOW=1118803;
    private final int MSG_BIND_OK=1118804;
    private BindComm bindComm;
    private ListView mListView;
    private ArrayList<String> cidArray;
    private TextView tv_back;
    private TextView tv_save;
    private EditText edit_name;
    private EditText edit_cid;
    String strcid;
    private EditText edit_pwd;
    String strpwd;
    String devicename;
    String strssid;
    String strwifipwd;
    private EditText edit_ssid;
    private EditText edit_wifipwd;

    private Spinner wifiList;

    private ImageView img_fresh;
    private boolean isBle;
    private boolean checkBleConfig;
    private int ssidSelectIndex ;
    private boolean firstNoSelect;

    private boolean run;

    AlertDialog mAlertDialog;

    private Context mctx;
    private String TAG="DeviceBleAdd";
    private int loop_wait;
    private int bindStep=0;

    Handler handler;
    private DeviceConfig deviceConfig=null;
    private boolean configBle=false;
    private boolean reset=false;
    private boolean reConnect=false;

    private int isConfigPwd=0;
    private int apVersion=0;

    private boolean configExit=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_now);
        WindowStyleUtils.setWindowStyle(this, false,ObveRa_2.titleColor);
        RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutTitle);
        layout.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);

        mctx = this;

        // A new 8-character password is made each time the screen is created. The same value is
        // written to the device (modifyConfig or setConfig) and passed to BindDevice, so both
        // steps must run within this one activity instance.
        Param.usrpwd = getRandomString(8);

        // One non-cancelable dialog is built here and reused by dialogShowMessage. Pressing OK
        // clears configBle, opens Wi-Fi settings if reset is set, and always finishes the screen.
        mAlertDialog = new AlertDialog.Builder(Device_bind_now.this)
                .setTitle("")
                .setMessage("")
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        configBle=false;
                        mAlertDialog.cancel();
                        if(reset)
                        {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        finish();
                    }
                }).create();
        //设置对话框不可取消
        mAlertDialog.setCancelable(false);

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        UsrMgr usrmgr = UsrMgr.getInstance(this);

        // Any conName that contains the marker anywhere selects the V2 flow (apVersion 2); every
        // other name, including one where the marker is only partly present, selects apVersion 0.
        if(Param.dev.conName.indexOf("SmartDoorV2")>=0)
        {
            apVersion=2;
        }else
        {
            apVersion=0;
        }

        if(apVersion==2)
        {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    newMessageProcess(msg);
                    super.handleMessage(msg);
                }
            };
            wifiConfigV2=new VLinkWifiConfig(handler, this);
        }else {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    messageProcess(msg);
                    super.handleMessage(msg);
                }
            };
            deviceConfig = new DeviceConfig(handler);
        }

        // The worker polls about every 600 ms while idle at step 0 (200 ms here plus 400 ms at the
        // end of each pass). Step 1 does nothing itself and waits for a handler message to change
        // bindStep: MSG_GET_CONFIG_OK moves it to 2, and V2's MSG_CONNECT_WIFI_SUCCESS moves it to
        // 88.
        Thread th=new Thread()
        {
            @Override
            public void run() {
                boolean configRequested;
                // run is set inside the thread, so a stop from onStop that comes before the thread
                // starts would be overwritten.
                run=true;
                configRequested=false;
                while(run)
                 {
                     if (bindStep==0)
                     {
                         delayms(200);
                         try {
                             if (WifiMgr.ipIsUp(mctx))
                             {
                             handler.sendEmptyMessage(MSG_CONNECT);
                             // Moving to step 1 before asking for the config means this branch
                             // runs at most once, even though the IP check stays true.
                             bindStep = 1;
                             if(apVersion!=2)
                             {
                                 deviceConfig.getConfig();
                             }else if(configRequested==false)
                             {
                                 // A failed V2 request is ignored, and configRequested is still
                                 // set, so it is not sent again; the flow then depends on the
                                 // helper's own fail messages.
                                 try{
                                     wifiConfigV2.getConfig();
                                 }catch(Exception e1)
                                 {
                                 }
                                 configRequested=true;
                             }
                            }
                         }
                         catch(Exception e)
                         {
                         }
                     }else if(bindStep==2){
                         if(apVersion == 0){
                             // Only apVersion 0 acts at step 2. V2 never reaches step 2, because
                             // its handler jumps straight to 88.
                             Param.cid = new String(deviceConfig.cid);
                             deviceConfig.modifyConfig(Param.cid, Param.usrpwd, Param.ssid.getBytes(), Param.psk, Param.bssid);
                             deviceConfig.setConfig();
                             // Step 3 is set before the pause, so the next pass goes straight to
                             // binding. The 10 × 200 ms loop gives the device about 2 s to apply
                             // its settings, and the handler can cut the wait short by setting
                             // loop_wait to 0.
                             bindStep = 3;
                             handler.sendEmptyMessage(MSG_BIND_NOW);
                             loop_wait=10;
                             while(loop_wait>0)
                             {
                                 loop_wait--;
                                 try {
                                     sleep(200);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                     }else if (bindStep==88)
                     {
                         // Step 88 comes after the V2 device reports it has joined Wi-Fi. It shows
                         // the binding status and waits 20 × 200 ms, about 4 s, before binding at
                         // step 3.
                         handler.sendEmptyMessage(MSG_BIND_NOW);
                         loop_wait=20;
                         while(loop_wait>0)
                         {
                             loop_wait--;
                             try {
                                 sleep(200);
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }
                         }
                         bindStep = 3;
                     }else if(bindStep==3)
                     {

                         // When ObveRa_2.nouser is set, success is reported and the main list is
                         // flagged for reload without any login or server bind.
                         if(ObveRa_2.nouser)
                         {
                             handler.sendEmptyMessage(MSG_BIND_OK);
                             run=false;
                         {
                             ActivityResultCode.setRestartMainList(1);
                         }
                             run=false;
                             break;
                         }

                         // A zero from Login counts as success. A nonzero BindDevice result leaves
                         // bindStep at 3, so the bind is tried again on the next pass. A failed
                         // login adds a 1 s wait before retrying. Retries have no limit and end
                         // only when run becomes false.
                         if (usrmgr.Login() == 0)
                         {
                             int ret=usrmgr.BindDevice(Param.cid, Param.usrpwd, Param.devName);
                             if (ret == 0)
                             {
                                 handler.sendEmptyMessage(MSG_BIND_OK);
                                 run=false;
                                 usrmgr.getUserData();
                                 {
                                     ActivityResultCode.setRestartMainList(1);
                                 }
                             }
                         }else
                         {
                             try {
                                 Thread.sleep(1000);
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }
                         }
                     }
                     try {
                         sleep(400);
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                 }
            }
        };
        th.start();

        // Wi-Fi settings open right after the worker starts, so the worker keeps polling the IP
        // state while the user switches networks; onStop keeps it alive in that case.
        jumpTowifi();

    }

    private void jumpTowifi()
    {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Runs the system ping for up to 1 s, then scans its output for a reply line from the fixed
     * host. It returns true on the first match and false when the output ends or the process
     * fails.
     */
    public  boolean isAvailableByPing() {

        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try{
            String host="192.168.8.1";
            process = runtime.exec("ping -w 1 " + host);
            process.waitFor();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String strline;
            while(true) {
                strline = bufferedReader.readLine();
                if (strline==null)
                {
                    return false;
                }
                Log.e("ping get:",strline);
                // The match must start after position 0, so a line that begins with the searched
                // text does not count.
                if(strline.indexOf("from 192.168.8.1: icmp_seq=",0)>0)
                {
                    Log.e("ping get:",strline);
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        finally{
            if( process!= null)        {
                process.destroy();
            }
            // The ping process is destroyed on every exit path, success and failure alike.
            runtime.gc();
        }

    }

    /**
     * On API 21 and later, asks the system for a Wi-Fi network with internet capability. Its
     * callback does nothing, so the request only registers the need.
     */
    private  void bindWifiNetwork(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            cm.requestNetwork(request,new ConnectivityManager.NetworkCallback()
                    {
                    @Override
                    public void onAvailable(Network network) {
                    }
                }
            );
        }
    }

    // 生成随机字符串
    public static String getRandomString(int length) { // length表示生成字符串的长度
        // The alphabet has 73 characters (11 symbols, 52 letters, 10 digits). '-' appears twice,
        // at index 4 and 10, so each drawn character is '-' with probability 2/73 instead of 1/73.
        // A length of zero or less returns an empty string.
        String base = "~@#$-^&*_+-" + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789";
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    private void delayms(int ms)
    {
        try {
            // An interruption is printed and swallowed, so the caller just resumes early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initView(){
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);

    }


    private void restartApplication() {
        Intent intent = this
                .getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Handler for the apVersion 0 flow; it runs on the UI thread and updates the status button or
     * moves the worker forward.
     */
    private void messageProcess(Message msg)
    {
        Bundle bundle;
        bundle = msg.getData();
        Button btn;
        switch (msg.what)
        {
            case DeviceConfig.MSG_GET_CONFIG_OK:
                // This only moves the step forward. A repeated config reply that arrives after
                // binding has reached step 3 does not send the worker back to rewrite the device.
                if(bindStep<2)
                {
                    bindStep=2;
                }
                // Zeroing loop_wait ends any pause loop the worker is counting down at that
                // moment.
                loop_wait=0;
                break;
            case MSG_CONNECT:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_config_network));
                break;
            case MSG_BIND_NOW:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_bind_mydevice_now));
                break;
            case MSG_BIND_OK:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_bind_mydevice_ok));
                dialogShowMessage(getString(R.string.str_bind_mydevice_ok),"");
                break;
        }
    }
    @Override
    public void onStop()
    {
        {
            // onStop also fires when the Wi-Fi settings screen opened by jumpTowifi covers this
            // activity. The worker and config objects are torn down only when the screen is
            // finishing (configExit is set by back or a V2 failure before finish), so the bind
            // keeps running while the user switches networks.
            if(configExit==true || isFinishing())
                try {
                    // Clearing run lets the worker leave its loop at its next check. A bind call
                    // already in progress still finishes first.
                    run = false;
                    if(wifiConfigV2 != null) wifiConfigV2.destroy();
                    if(deviceConfig != null) deviceConfig.destroy();
                }catch (Exception e1){}
        }
        super.onStop();
    }
    /**
     * Handler for the V2 flow. The helper's messages arrive in order here: GET_CONFIG_SUCCESS,
     * then SET_CONFIG_SUCCESS, then CONNECT_WIFI_SUCCESS, with each case starting the next call.
     * Each failure case sets configExit before finish, so onStop tears down the worker and helper.
     */
    void newMessageProcess(Message msg)
    {
        Button btn;
        switch (msg.what)
        {
            case VLinkWifiConfig.MSG_CONNECT_WIFI_SUCCESS:
                Log.e("ddd", "VLinkWifiConfig.MSG_CONNECT_WIFI_SUCCESS");
                // This hands control back to the worker at step 88.
                bindStep=88;
                break;
            case VLinkWifiConfig.MSG_SET_CONFIG_FAIL:
                Log.e("ddd", "VLinkWifiConfig.MSG_SET_CONFIG_FAIL");
                configExit=true;
                finish();
                break;
            case VLinkWifiConfig.MSG_SET_CONFIG_SUCCESS:
                Log.e("ddd", "VLinkWifiConfig.MSG_SET_CONFIG_SUCCESS");
                // Once the device has accepted the settings, the helper is told to connect. Its
                // result comes back as CONNECT_WIFI_SUCCESS or CONNECT_WIFI_FAIL.
                wifiConfigV2.connectWifi();
                break;
            case VLinkWifiConfig.MSG_GET_CONFIG_SUCCESS:
                Log.e("ddd", "VLinkWifiConfig.MSG_GET_CONFIG_SUCCESS");
                // The cid reported by the device is stored before setConfig, because the bind at
                // step 3 uses Param.cid. The password sent is the random one made in onCreate.
                Param.cid = wifiConfigV2.devCID;
                wifiConfigV2.setConfig(Param.ssid,Param.strbssid,Param.psk,Param.usrpwd);
                break;
            case VLinkWifiConfig.MSG_GET_CONFIG_FAIL:
                Log.e("ddd", "VLinkWifiConfig.MSG_GET_CONFIG_FAIL");
                Toast.makeText(getApplicationContext(), "MSG_GET_CONFIG_FAIL", Toast.LENGTH_SHORT).show();
               configExit=true;
                finish();
                break;
            case VLinkWifiConfig.MSG_CONNECT_WIFI_FAIL:
                Log.e("ddd", "VLinkWifiConfig.MSG_CONNECT_WIFI_FAIL");
                Toast.makeText(getApplicationContext(), "MSG_CONNECT_WIFI_FAIL", Toast.LENGTH_SHORT).show();
                configExit=true;
                finish();
                break;
            case MSG_CONNECT:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_config_network));
                break;
            case MSG_BIND_NOW:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_bind_mydevice_now));
                break;
            case MSG_BIND_OK:
                btn = (Button) findViewById(R.id.btnStatus);
                btn.setText(getString(R.string.str_bind_mydevice_ok));
                dialogShowMessage(getString(R.string.str_bind_mydevice_ok),"");
                break;
            case 111111:
                // msg.obj is cast to JSONObject without a check, so whoever sends this code must
                // attach one.
                JSONObject config=(JSONObject)msg.obj;
                Toast.makeText(getApplicationContext(),"config="+config.toString(),Toast.LENGTH_SHORT).show();
                break;
            case 0xff:
                // Shows the dialog with an empty title, and the device's connection name appended
                // to the message text.
                dialogShowMessage("",getString(R.string.str_del_usr_ssid) + Param.dev.conName);
                break;
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // configExit is set before finish so that onStop treats this exit as final and
                // stops the worker.
                configExit=true;
                finish();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reuses the one dialog. Title and message are replaced in place, and show() is called only
     * when the dialog is not already visible, so repeated calls never stack dialogs. Any exception
     * is ignored.
     */
    protected void dialogShowMessage(final String title, final String message) {
        try
        {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(message);
            if(!mAlertDialog.isShowing())
            {
                mAlertDialog.show();
            }
        }catch(Exception e1)
        {

        }
    }

    private boolean isNetworkConnected()
    {
        return true;
    }

    /**
     * Non-null only in the V2 flow; onStop checks it for null before destroying it.
     */
    private VLinkWifiConfig wifiConfigV2 = null;
    /**
     * Sends one ping to a public host. An exit code of 0 is taken as online. An IO failure or an
     * interruption returns false.
     */
    public boolean isNetworkOnline() {

        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("ping -c 1 www.baidu.com");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

}
