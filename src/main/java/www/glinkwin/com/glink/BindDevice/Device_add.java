/*
 * Screen for adding a device: it lists nearby device access points and, optionally, Bluetooth LE
 * devices, and saves a device typed in by hand. A background thread rescans Wi-Fi about once a
 * second while `run` is set. It passes each access point that `WifiMgr.wifiAPFilter` accepts to
 * `handler` as message 136, and `MyAdapter` drops repeats by BSSID. Tapping a list entry stores it
 * in `Param` and opens `DeviceWifiConfig` or `DeviceBleConfig`. The save button checks the CID,
 * password and name, then stores the device through `DataBase`, either directly or after login and
 * binding. `onStop` halts scanning and BLE, and `onResume` restarts them.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Device_add extends Activity implements View.OnClickListener{

	private static final int WIFI_SCAN_PERMISSION_CODE = 1;
	private TextView tv_back,tv_save,tv_cancel,tv_setpicpwd,tv_cancelpwd,tv_savepwd;
	private EditText edit_cid,edit_pwd,edit_name;
	private ImageView img_fresh,img_scan;
	private PopupWindow mpop;

	private Context mctx;	
	private boolean run = false;
	private boolean chkConn = false;
	private boolean isScanOK = false;
	private WiFiScanReceiver scanReceiver;
	
	String strcid,strpwd;
	String devicename;
	
	SYWBle ble;
	Handler handler;
	private List<String> allItems;
	private List<String> allItemsBSSID;
	private ArrayAdapter<String> wifiadapter;
	private ListView mListView;
	private MyAdapter adapter;
	private String selectSSID = "";
	

	/**
	 * Shows a dialog whose Settings button opens this app's details page in system settings;
	 * Cancel only closes the dialog.
	 */
	private void AskForPermission()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
// 设置Title的内容
		builder.setTitle("Need Permission!");
// 设置一个NegativeButton
		builder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
// 设置一个PositiveButton
		builder.setPositiveButton("Settings",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					i.setData(Uri.parse("package:" + getPackageName()));
					startActivity(i);
				}
			});
// 显示出该对话框
		builder.create().show();
	}

	/**
	 * Builds an explicit broadcast to the system settings widget provider and fires it through a
	 * `PendingIntent`; if that intent has been cancelled, the exception is only logged.
	 */
	public static final void openGPS(Context context) {
		Intent GPSIntent = new Intent();
		Log.e("dd","+++++++++++");
		GPSIntent.setClassName("com.android.settings",
			"com.android.settings.widget.SettingsAppWidgetProvider");
		GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
		GPSIntent.setData(Uri.parse("custom:3"));
		
		try {
			PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);

		WindowStyleUtils.setWindowStyle(this, false,ObveRa_2.titleColor);



		
		/*
		 *    Wifi使用申请
		 * */


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 on, when the permission check fails, the four location and Wi-Fi
			// permissions are requested. If the GPS provider is also off, a dialog offers the
			// location settings page. That page is opened with request code 0, so returning from
			// it reaches `onActivityResult` and closes this screen.
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			int locationPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission_group.LOCATION);
			if (locationPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE},
					WIFI_SCAN_PERMISSION_CODE);
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Please Open GPS");
					builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 转到手机设置界面，用户设置GPS
								try {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent, 0);
								} catch (Exception e) {
								}
							}
						}
					);

					builder.create().show();
				}
			}
		}

		// `initView` must run before `handler` exists, because every handled message writes to
		// `adapter`.
		initView();
		findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		 
		// The handler is created on the UI thread before the scan thread starts, so the adapter is
		// only changed on the thread that draws the list.
		handler = new Handler(){
			public void handleMessage(Message msg){
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

		scanReceiver = new WiFiScanReceiver();
		
		// `mctx` has to be set here, before the receiver is registered and the scan thread calls
		// `WifiMgr.enableWifi(mctx)`.
		mctx = this;

		try{
			mctx.registerReceiver(
				scanReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}catch(Exception e){
			
		}

		// Background loop that keeps rescanning for device access points while run is set
		scanThread = new Thread(){
			// The loop ends once `run` is false, which happens in `onStop` or when a list entry is
			// tapped. A dead thread is replaced in `onResume`.
			public void run(){
				run = true;
				WifiMgr.enableWifi(mctx);

				while(run){
					wifiScan();
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		scanThread.start();
		
		if(ObveRa_2.bleEnable == 1){
			ble = SYWBle.getInstance(this);
			
			// BLE_MSG_RELOAD lists devices already held in ble.mLeDevices from earlier scans; devices
			// found after setHandler arrive one at a time as BLE_MSG_FIND_DEVICE.
			handler.sendEmptyMessage(SYWBle.BLE_MSG_RELOAD);
			
			ble.setHandler(handler);		
			ble.scanEnable(true);			
		}

		// Prepares a non-cancelable dialog with empty texts whose button closes both the dialog
		// and this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("").setMessage("").setPositiveButton(
			"", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAlertDialog.cancel();
					finish();
				}
			});
		mAlertDialog = builder.create();
		mAlertDialog.setCancelable(false);
	}

	AlertDialog mAlertDialog;
	private Thread scanThread;
	private boolean stopped = false;
	/**
	 * Runs on the UI thread for each message posted by the scan thread or by `SYWBle`.
	 */
	private void messageProcess(Message msg){
 
		Bundle b = msg.getData();
		switch(msg.what){
			
			// 119 and 136 both hide the scanning hint and redraw the list. 136 carries an access
			// point the scan found, added here on the UI thread that draws the list.
			case 119:
			case 136:
				if(msg.obj != null){
					Device dev = (Device)msg.obj;
					adapter.addDevice(dev.conName,dev.bssid,dev.type);
				}
				findViewById(R.id.scanHint).setVisibility(View.INVISIBLE);

				adapter.notifyDataSetChanged();
				break;
			// Only names exactly 17 characters long with '*' as the last character count as
			// devices. The name is also passed as the BSSID, so BLE entries are deduplicated by
			// name.
			case SYWBle.BLE_MSG_RELOAD:

				for(int i = 0;i < ble.mLeDevices.size();i ++){

					String sName = ble.mLeDevices.get(i).device.getName();
                    if(sName.length() == 17 && (sName.charAt(16) == '*')){
                        adapter.addDevice(sName,sName,Device.BLE_DEV);
                    }
				}
				

				adapter.notifyDataSetChanged();
				
				break;
			case SYWBle.BLE_MSG_FIND_DEVICE:{
				// The advertised name arrives as raw bytes under "BLE_NAME" and is decoded with
				// the platform default charset. For example, a 16-character name is ignored, while
				// a 17-character name ending in '*' is added once.
				String sName = new String(b.getByteArray("BLE_NAME"));
                if(sName.length() == 17 && (sName.charAt(16) == '*')){
                    adapter.addDevice(sName,sName,Device.BLE_DEV);

					adapter.notifyDataSetChanged();
                }
			}
				
				break;

		}
 	
	}

	/**
	 * Clearing `run` ends the scan loop after its current pass. `stopped` tells `onResume` to
	 * re-register the receiver and restart scanning.
	 */
	public void onStop(){ 
		

		
		// An unregister failure is swallowed, so stopping the screen still continues.
		try{
			mctx.unregisterReceiver(scanReceiver);
		}catch(Exception e){
			
		}

		chkConn = false;
		
		run = false;
		stopped = true;

		
		// BLE scanning is turned off and the handler detached before disconnecting, so no further
		// BLE messages reach this screen.
		if(ObveRa_2.bleEnable == 1){
			ble.scanEnable(false);
			ble.setHandler(null);
			ble.disconnect();
		}
			 
		super.onStop();
		Log.e("pause","exit");
	}

	/**
	 * Runs one ping with a one-second deadline to a fixed address. It returns true only if an
	 * output line contains the reply text at an index greater than 0; an I/O error or interruption
	 * gives false.
	 */
	public boolean isAvailableByPing() {
		Process process = null;
		Runtime runtime = Runtime.getRuntime();
		String ip = "192.168.8.1";
		try {
			// `waitFor` blocks until ping exits, and the output is read afterwards. The process is
			// destroyed in `finally` on every path.
			process = runtime.exec("ping -w 1 " + ip);
			process.waitFor();
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String content="";
			while((content=in.readLine())!=null){
				int iIx = content.indexOf("from 192.168.8.1: icmp_seq=");
				if(iIx > 0){
					return true;
				}
			}

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if(process != null){
				process.destroy();
			}
			runtime.gc();
		}

        return false;
	}


	@Override
	public void onResume() {
		super.onResume();
		
		run = true;
		chkConn = false;
		selectSSID = "";
		// The thread and receiver are only restarted after `onStop`. On a first resume, `onCreate`
		// has already set them up.
		if(stopped){
			stopped = false;
			mctx.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			if(!scanThread.isAlive()){
				// A finished `Thread` cannot be restarted, so the old object is wrapped as the
				// `Runnable` of a new thread. Starting it runs the same loop, which sets `run` to
				// true again.
				scanThread = new Thread(scanThread);
				scanThread.start();
			}
			if(ObveRa_2.bleEnable == 1){
				ble.setHandler(handler);
				ble.scanEnable(true);
			}
		}
	}
	
	
	private void initView(){
		
		tv_back = (TextView)findViewById(R.id.back);
		tv_save = (TextView)findViewById(R.id.device_save);
		
		edit_cid = (EditText)findViewById(R.id.edit_cid);
		edit_pwd = (EditText)findViewById(R.id.edit_pwd);
		edit_name = (EditText)findViewById(R.id.edit_name);
		
		img_fresh = (ImageView)findViewById(R.id.image_fresh);
		
		tv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.scanListView);
 		adapter = new MyAdapter(this);
		mListView.setAdapter(adapter);

	}

	/**
	 * Called only from the scan thread, because it sleeps while waiting for the scan broadcast.
	 */
	private void wifiScan(){

		WifiMgr.wifiScan(this);
		 
		// `WiFiScanReceiver` sets this flag on the main thread, and the loop below polls it.
		isScanOK = false;

		// Wait up to about 2 seconds for the scan results broadcast
		for(int i = 0;i < 20;i++){
			if(isScanOK){
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        WifiMgr.setWifiSSID(this);

		 

		// Results are read even if the wait timed out, so the last cached scan results may be
		// used.
		List<ScanResult> tlist = ((WifiManager)mctx.getSystemService(WIFI_SERVICE)).getScanResults();

		for(int i = 0;i < tlist.size();i++){
			// Errors are caught per result, so one bad entry does not stop the others from being
			// posted.
			try{
				String con = tlist.get(i).SSID;
				if(WifiMgr.wifiAPFilter(con)){
					Message msg = Message.obtain();
					msg.what = 136;
					msg.obj = new Device(Device.AP_DEV,con,tlist.get(i).BSSID);

					handler.sendMessage(msg);
				}
				
			}
			catch(Exception e){
				
			}
		}

		// The current connection is checked too, so a device access point the phone is joined to
		// is listed even if it is missing from the scan results.
		try{
			WifiInfo info = WifiMgr.currentConnection(this);

			if(WifiMgr.wifiAPFilter(info.getSSID())){
				Message msg = Message.obtain();
				msg.what = 136;
				msg.obj = new Device(Device.AP_DEV,info.getSSID(),info.getBSSID());

				handler.sendMessage(msg);
			}
			
		}catch(Exception e){
			
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

			case R.id.back:
				
				finish();
				
				break;
				
			case R.id.device_save:
				
				strpwd = edit_pwd.getText().toString();

				strcid = edit_cid.getText().toString();

				devicename = edit_name.getText().toString();

				// The CID is upper-cased before its length is checked. For example, a 16-character
				// lower-case CID passes as its upper-case form, while 15 or 17 characters show the
				// length error.
				strcid = strcid.toUpperCase();
				
				if(strcid.length() != 16){
					Toast.makeText(Device_add.this, this.getString(R.string.str_cid_lens_err),
							Toast.LENGTH_LONG).show();
					
					return;
				}

				if(strpwd.length() < 5){
					Toast.makeText(Device_add.this, this.getString(R.string.str_userpwd_lens_err),
							Toast.LENGTH_LONG).show();
					
					return;
				}

				if(devicename.length() < 1){
					Toast.makeText(Device_add.this, this.getString(R.string.str_devicename_null),
							Toast.LENGTH_LONG).show();
					
					return;
				}

				// After the exact-length check this substring is the whole string.
				strcid = strcid.substring(0,16);
				
				SaveDecice(devicename,strcid,strpwd);
				
				finish();
				
				break;
			
		}
	}

	 
	/**
	 * Any result from any screen started here closes this one. That covers the GPS settings page
	 * (code 0) and both config screens (code 128).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.e("camera add","onActivityResult");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		finish();
	}
       
	private void SaveDecice(String devName,String cid,String pwd){
 		String devCid = cid.substring(0, 16);
		// An existing CID only triggers a warning toast; saving still goes ahead.
		if(SSUDPClientGroup.getInstance().getDevice(devCid) != null){
			Toast.makeText(Device_add.this,this.getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
		}
		
		UsrMgr usrmgr = UsrMgr.getInstance(this);
		
		// Without users, the device is stored locally at once. Otherwise it is stored only if
		// login returns 0 and binding returns 0; on any other outcome nothing is saved, and the
		// caller still finishes the screen.
		if(ObveRa_2.nouser == true){
			DataBase.getInstance().addDevice(this, devCid,devName,pwd);
		}
		else if(usrmgr.Login() == 0){
		
			if(usrmgr.BindDevice(devCid,pwd,devName) == 0){
				DataBase.getInstance().addDevice(this, devCid,devName,pwd);
			}
		}
	}

 
	/**
	 * Marks that a scan-results broadcast arrived, which ends the wait in `wifiScan`.
	 */
	protected class WiFiScanReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			isScanOK = true;
		}
	}

	/**
	 * Remembers the chosen access point's name in `selectSSID` and opens the system Wi-Fi
	 * settings.
	 */
	private void jumpTowifi(int position){
		run = true;
		selectSSID = adapter.arr.get(position).conName;
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); 
	}

	/**
	 * Stops the scan loop before handing the chosen access point to `DeviceWifiConfig` through
	 * `Param.dev`.
	 */
	private void deviceWifiButtonAction(int position){
		run = false;

		Param.dev = adapter.arr.get(position);
		startActivityForResult(new Intent(this,DeviceWifiConfig.class),128);
	}


	/**
	 * Passes the BLE name as the CID through `Param.cid`; `Param.dev` has already been set by the
	 * list click.
	 */
	private void deviceBleButtonAction(int position){
		run = false;
		Param.cid = adapter.arr.get(position).conName;
		startActivityForResult(new Intent(this,DeviceBleConfig.class),128);
	}

	private void ShowLoginType(){			
		LayoutInflater.from(getBaseContext());
 
	}


	/**
	 * Holds the list entries in `arr`, in the order they were found. The screen's methods read
	 * `arr` by list position.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public  ArrayList<Device> arr;
		private Context context;
		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			arr = new ArrayList<Device>();
		}

		/**
		 * Removes only the first entry whose `conName` equals `name`.
		 */
		public void deleteDevice(String name) {
			for (int i = 0; i < arr.size(); i++) {
				if(arr.get(i).conName .equals(name)) {
					arr.remove(i);
					break;
				}
			}
		}

		// Adds a device unless one with the same BSSID is already listed; returns whether it was added
		public boolean addDevice(String name,String bssid,int type){
			for (int i = 0; i < arr.size(); i++) {
				if(arr.get(i).bssid.equals(bssid)) {
					return false;
				}
			}

			arr.add(new Device(type,name,bssid));
			return true;
		}

		@Override
		public int getCount() {
			return arr.size();
		}

		/**
		 * Returns the position rather than the `Device`; callers read `arr` directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows are reused, and the button's label and click listener are rebound each
		 * time for the current position.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if(view == null) {
				view = inflater.inflate(R.layout.ble_add_list, null);
			}
			Button button = (Button)view.findViewById(R.id.add_cid);
			button.setText(arr.get(position).conName);
			// The entry's type decides the config screen: `BLE_DEV` goes to the BLE path, and
			// every other type goes to the Wi-Fi path.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Param.dev = adapter.arr.get(position);
					if(Param.dev.type == Device.BLE_DEV){
						deviceBleButtonAction(position);
					}
					else{
						deviceWifiButtonAction(position);
					}

				}
			});

			return view;
		}
	}

	/**
	 * A list entry. `conName` is shown on the button and `bssid` is the key used for
	 * deduplication; BLE entries use their name for both.
	 */
	public  class Device {
		public static final int BLE_DEV = 1;
		public static final int AP_DEV = 2;
		public static final int NET_DEV = 3;

		public Device(int type,String cid,String bssid){
			this.type = type;
			conName = cid;
			this.bssid = bssid;
		}
		public String deviceName;
		public int type;
		public String bssid;
		public  String conName;
	}
	/**
	 * The grant or denial result is not acted on here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

	}
}
