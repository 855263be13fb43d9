/*
 * Runs the app's start-up. It sets up shared state in ObveRa_2 and several singletons, then
 * chooses where to go from the saved credentials. A Handler created in onCreate receives
 * AUTO_LOGIN or USER_LOIN_DELAY, starts the next screen and finishes this activity. Depending on
 * the branch, that message is sent at once or after 1.5 s or 3 s, which keeps the splash on screen
 * for that time. connect() is a separate helper that sends one JSON request over TCP on a worker
 * thread and logs the reply.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.Login.PhoneCountry;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkWifiConfig;

/**
 * Splash screen. It picks a layout from ObveRa_2.type, asks for runtime permissions, then opens
 * either SmartDoorMainActivity or PasswdLogin and finishes itself.
 */
public class Load extends Activity {
	/**
	 * Message codes for the handler built in onCreate: AUTO_LOGIN opens SmartDoorMainActivity and
	 * USER_LOIN_DELAY opens PasswdLogin.
	 */
	private final static int AUTO_LOGIN = 0x1;
	private final static int USER_LOIN = 0x2;
	private final static int USER_LOIN_DELAY= 0x3;

	VLinkWifiConfig wifiConfig;

	/**
	 * Loads the native "ssudp" library once, when the class is initialised, so it is in place
	 * before onCreate runs.
	 */
	static
	{
		System.loadLibrary("ssudp");
	}


	/**
	 * 获取应用名称
	 * @param context
	 * @return
	 */
	public String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			return context.getResources().getString(labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes ahead of the
		// layout choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏

		// Runs before the layout choice below, which reads ObveRa_2.type and sub_type.
		ObveRa_2.init();
		VLinkClient.globalInit(this);

		// Each brand type maps to its own splash layout. AIDOOR picks one by sub_type, and a type
		// that matches none of these sets no layout here.
		if(ObveRa_2.type == ObveRa_2.YINGLONG)
		{
			setContentView(R.layout.activity_yinglong_load);
		}
		else if(ObveRa_2.type == ObveRa_2.OMKER)
		{
			setContentView(R.layout.activity_omker_load);
		}
		else if(ObveRa_2.type == ObveRa_2.SMARTDOOR)
		{
			setContentView(R.layout.activity_load);
		}
		else if(ObveRa_2.type == ObveRa_2.JETWAY)
		{
			setContentView(R.layout.activity_load_jetway);
		}
		else if(ObveRa_2.type == ObveRa_2.VSAFE)
		{
			setContentView(R.layout.activity_vsafe_load);
		}
		else if(ObveRa_2.type == ObveRa_2.JUGUANG)
		{
			setContentView(R.layout.activity_juguang_load);
		}
		else if(ObveRa_2.type == ObveRa_2.JINSHANG)
		{
			setContentView(R.layout.activity_jinshang_load);
		}
		else if(ObveRa_2.type == ObveRa_2.FUCHANG)
		{
			setContentView(R.layout.activity_fuchang_load);
		}
		else if(ObveRa_2.type == ObveRa_2.ZHONGTIAN)
		{
			setContentView(R.layout.zt_load);
		}
		else if(ObveRa_2.type == ObveRa_2.CALIMET)
		{
			setContentView(R.layout.calimet_load);
		}
		else if(ObveRa_2.type == ObveRa_2.AIDOOR)
		{
			if(ObveRa_2.sub_type == ObveRa_2.JINSHANG)
				setContentView(R.layout.activity_jinshang_load);
			else if(ObveRa_2.sub_type == ObveRa_2.CALIMET)
				setContentView(R.layout.calimet_load);
			else
				setContentView(R.layout.aidoor_load);
		}
		else if(ObveRa_2.type == ObveRa_2.LINKCRAFT)
		{
			setContentView(R.layout.linkcraft_load);
		}
		else if(ObveRa_2.type == ObveRa_2.ALCANO)
		{
			setContentView(R.layout.alcano_load);
		}

		// Not every layout has logName. appTitle holds the app label only when the view exists and
		// is null otherwise, so later readers of appTitle see what this splash showed.
		TextView textView = (TextView) findViewById(R.id.logName);
		if(textView != null) {

			ObveRa_2.appTitle = getAppName(this);
			textView.setText(ObveRa_2.appTitle);
		}
		else
		{
			ObveRa_2.appTitle = null;
		}

		// For sub_type SMARTDOOR the background is replaced and the title text is blanked, but
		// appTitle keeps the label stored just above.
		if(ObveRa_2.sub_type == ObveRa_2.SMARTDOOR) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.parentPanel);
			linearLayout.setBackgroundResource(R.drawable.smartdoor_en);

			textView = (TextView) findViewById(R.id.logName);
			textView.setText("");
		}

		ObveRa_2.countryCode = PhoneCountry.getLocalCode(this);

	    // Only API 23 and later need runtime permissions. Only fine location is checked, but all
	    // five permissions are asked for in one request, and onCreate does not wait for the
	    // answer: the login flow below continues at once.
	    if (Build.VERSION.SDK_INT >= 23) {
	        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			/*检查权限*/
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				//1、没有权限，进行权限的申请
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
								Manifest.permission.CHANGE_WIFI_STATE},
						WIFI_SCAN_PERMISSION_CODE);
			}
	    }


		SSUDPClientGroup.getInstance(this);
		if(ObveRa_2.type == ObveRa_2.SMARTDOOR) {

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.load_logo);
			// A locale country of "CN" selects the Chinese logo; any other country gets the
			// English one.
			if(getResources().getConfiguration().locale.getCountry().equals("CN"))	//中文
			{
				linearLayout.setBackgroundResource(R.drawable.smartdoor_ch);
			}
			else
			{
				linearLayout.setBackgroundResource(R.drawable.smartdoor_en);
			}

		}
		if(ObveRa_2.type == ObveRa_2.OMKER) {

			// For OMKER only the CN locale changes the background; other locales keep the layout's
			// own.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.load_back);
			if(getResources().getConfiguration().locale.getCountry().equals("CN"))	//中文
			{
				linearLayout.setBackgroundResource(R.drawable.load_omker_cn);
			}

		}

		if(GlobalValue.Read(this,"nouser").equals("true"))
			ObveRa_2.nouser = true;
		else {
			ObveRa_2.nouser = false;

		}


		// Sets the root folder name behind FilePathManager's path getters, such as those
		// PushMessageList uses for photos, videos and rtmsg.lst.
		FilePathManager.getInstance();
		FilePathManager.initGlobalPath("SmartDoorBH");
		// Created on the main thread, so each case runs there. Each case finishes Load after
		// starting the next screen, so pressing Back does not return to the splash.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Handler mHandler = new Handler();
				switch(msg.what)
				{
					case AUTO_LOGIN:
					{
						Intent intent;
						intent = new Intent(Load.this, SmartDoorMainActivity.class);
						startActivity(intent);
						Load.this.finish();

					}break;

					case USER_LOIN_DELAY:
					{
						Intent intent;

						intent = new Intent(Load.this, PasswdLogin.class);
						startActivity(intent);

						Load.this.finish();
					}break;

				}
			}
		};
		ObveRa_2.nouser = false;

		UsrMgr mUser = UsrMgr.getInstance(this);
		String passwd = mUser.usrPasswd();
		String account = mUser.usrAccount();


		// Branches are tried in order. Example: an account of "ab" has length 2, fails the length
		// check and falls through to the AutoLogin attempts below.
		if (mUser.localAccountValued()
				&& passwd != null && passwd.length() > 2
				&& account != null && account.length() > 2) {
			DataBase.getInstance().deviceInit(this);
			// The message is queued and handled after onCreate returns. The return stops the later
			// branches from posting a second navigation message.
			handler.sendEmptyMessage(AUTO_LOGIN);
			return;

		}
		// ISEEALL goes to the next screen at once, whether AutoLogin succeeds or not, with no
		// splash delay.
		if(ObveRa_2.type == ObveRa_2.ISEEALL)
		{
			if(PasswdLogin.AutoLogin(this)) {
				DataBase.getInstance().deviceInit(this);
				handler.sendEmptyMessage(AUTO_LOGIN);
				return;
			}

			handler.sendEmptyMessage(USER_LOIN_DELAY);
			return;
		}
		 if(PasswdLogin.AutoLogin(this)) {
			 DataBase.getInstance().deviceInit(this);
			 Runnable r1 = new Runnable() {
			 @Override
			 public void run() {

				 handler.sendEmptyMessage(AUTO_LOGIN);
			  }
			  };

			// On a successful AutoLogin the main screen opens after 1.5 s; otherwise the login
			// screen opens after 3 s.
			handler.postDelayed(r1, 1500L);

			return;
		}



		Runnable r = new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(USER_LOIN_DELAY);
			}
		};

		handler.postDelayed(r, 3000L);
	}


	public void connect() {

		// Socket I/O has to run off the main thread on Android, so the connection, write and read
		// all run on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Socket socket = null;
				try {
					socket = new Socket("192.168.8.1",11812);

				} catch (UnknownHostException e) {
					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				};
				// If the connection failed, the exception has already been printed and the thread
				// simply ends.
				if (socket == null) {
					return;
				}

				try {

					String cmd = "{\"requestId\": \"46b3b269-9dc3-42e5-a880-3cd021314750\",\"action\": \"get_registry_info\"}\n";
					socket.getOutputStream().write(cmd.getBytes());

					byte[] temp = new byte[1024];
					int l = 0;


					// A single read is made, so only the first chunk of the reply, at most 1024
					// bytes, is logged.
					if ((l = socket.getInputStream().read(temp)) > 0) {
						Log.e("d", new String(temp));
					}

				} catch (IOException e) {

					e.printStackTrace();
				}

			}

		}).start();
	}

	/**
	 * Request code passed with the permission request in onCreate.
	 */
	private static final int WIFI_SCAN_PERMISSION_CODE = 1;
}
