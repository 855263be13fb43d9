/*
 * Shows a device's live video and sends RF door-control codes for a list of saved remote entries.
 * onCreate builds the views, creates a Handler that routes every event to messageProcess, and
 * starts a loop that asks the device for its RF list up to 8 times, one second apart. The first
 * RFRead reply fills tx433Json and builds one radio button per entry. tx433Json's RFList,
 * radioButtonList and current_select_ctrl are shared state that stay index-aligned: adding or
 * removing an entry changes the array and the button list together, then sends the whole list back
 * with rfSaveInfo. Door buttons merge the selected entry's txcode with a control bit, and drags on
 * the video send motor commands scaled to the displayed size.
 */
package www.VlinkApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.CheckTX433Delete;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;
import www.vscomm.net.vlink.VLinkVoip;

/**
 * Acts as the listener for the segmented group and for every button wired in uiInit.
 */
public class VRealViewAlcanoTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private VLinkVoip vLinkVoip;
	private VLinkClient vClient;
	private VLinkClientRender clientRender;
	private VLinkVideo2DView videoView;
	/**
	 * vFrame feeds decoded video to videoView; jsonFrame queues JSON replies that messageProcess
	 * drains on MSG_FRAME_RECVED.
	 */
	private VLinkFrameBuffer jsonFrame;
	private VLinkFrameBuffer vFrame;
	private boolean isExit = false;
	private PowerManager powerManager;
	private LinearLayout videoLayout;
	/**
	 * Start at 1280x720, then hold the displayed pixel size set by adjVideoViewFrame; touchEvent
	 * divides drag distances by them.
	 */
	private int videoWidth, videoHeight;
	private VDevice vDevice;
	private Handler handler;
	private PowerManager.WakeLock wakeLock;
	private int prev_x, prev_y;
	/**
	 * Remaining RF-list requests; varinit sets 8 and the first RFRead reply sets 0, which ends the
	 * retry loop.
	 */
	private int get_rf_config_cnt;
	/**
	 * Must differ from message 2, which the name dialog uses to add an entry.
	 */
	final private int MSG_GET_RFCONFIG = 12;
	RelativeLayout layoutVideoView;
	/**
	 * Either 0 or 180, saved per device under "rotate" in onPause.
	 */
	private int rotate = 0;
	/**
	 * Button i stands for RFList entry i; every add and remove changes both at the same index.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	private boolean isMoveing = false;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
	/**
	 * Each control is a single bit (1, 2, 4, 8); gen433code shifts it into bits 8 to 11 of the
	 * code.
	 */
	public final static int DOOR_DOWN = 1;
	public final static int DOOR_STOP = 2;
	public final static int DOOR_UP = 4;
	public final static int DOOR_LOCK = 8;
	
	/**
	 * Index of the selected entry in RFList and radioButtonList; it can be -1 when the list is
	 * empty (see initButton) and is saved under "tx433-selected".
	 */
	private int current_select_ctrl;
	/**
	 * Stays null until the first RFRead reply, and the add, delete and send paths check for null
	 * first.
	 */
	private JSONObject tx433Json = null;

	private void uiInit(){
        // requestWindowFeature inside hideStatusBar has to run before setContentView, so this call
        // comes first.
        hideStatusBar();  
		DisplayMetrics dm = new DisplayMetrics();
		/* 取得窗口属性 */
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.real_view_alcano_tx433);
		videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);
		findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);
		
		findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		// Hidden at start; a tap on the video toggles it in touchEvent.
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
		labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
		
	}
	
	private void clientDestroy()
	{
		// Stops the stream before the view and render objects are torn down, and unregisters the
		// handler so no further device events reach this Activity.
		try {
			clientRender.startVideoStream(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		videoView.setShowEnable(false);
		vClient.unRegisterEventHandle(handler);
		vLinkVoip.destroy();
		clientRender.destroy();
	}
	
	/**
	 * 变量初始化
	 */
	void varinit() {
		isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		get_rf_config_cnt = 8;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uiInit must precede clientInit, which adds videoView into layoutVideoView found by
		// uiInit; varinit sets the retry count before the first MSG_GET_RFCONFIG below.
		uiInit();
		clientInit();
		varinit();
		videoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				touchEvent(event);
				return true;
			}
		});
		// Restores the rotation saved for this device in onPause.
		rotate = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
	}
	

	void clientInit(){
		// The device and its connected client come in through the launching Intent.
		vDevice = (VDevice)VLinkParam.popParam(getIntent());
		vClient = vDevice.vLinkClient;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};
		clientRender = new VLinkClientRender(vClient, handler);
		// vFrame takes frames with tags 14, 15 and 16; jsonFrame takes only JSON-tagged frames.
		vFrame = new VLinkFrameBuffer(1024, new byte[]{14,15,16});
		jsonFrame = new VLinkFrameBuffer(8, new byte[]{VLinkClient.TAGID_JSON});
		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);
		videoView = new VLinkVideo2DView(this, handler,
				vFrame, dm.widthPixels, dm.heightPixels);
		vLinkVoip = new VLinkVoip(this,clientRender);
		// Registering and then triggering lets the client report its current state to this
		// handler.
		vClient.registerEventHandle(handler);
		vClient.triggerEvent(handler);
		
		layoutVideoView.addView(videoView, 0);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,  
				RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setMargins(0, 0, 0, 0);
        videoView.setLayoutParams(layout);

		// Placeholder size used until MSG_VIEW_SIZE_CHANGE reports the stream's real size.
		videoHeight = 720;
		videoWidth = 1280;
		adjVideoViewFrame(videoWidth, videoHeight);
	}
	
	private void releaseSleep() {
		wakeLock.release();
	}
	
	private void CloseSleep() {
		// A new wake lock is made on each onResume and released by releaseSleep in onPause.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// A full wake lock keeps the screen on while the view is in front. It is released in
		// onPause, so onResume and onPause must stay paired.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK,
				"Bklight Lock");
		wakeLock.acquire();
	}
	
	/**
	 * 隐藏状态条
	 */
	private void hideStatusBar(){
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
	@Override
	   public void onConfigurationChanged(Configuration newConfig){
	        // Passes the new display size to the video view after an orientation change, such as
	        // the one forced by the full-screen button.
	        super.onConfigurationChanged(newConfig);
	        
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int width = dm.widthPixels;
	        int height = dm.heightPixels;
	        videoView.screenSizeChangeed(width, height);
	}

	@Override
	protected void onDestroy() {
		// Dropping pending messages and delayed posts stops further RF-read retries from running
		// against a destroyed render.
		isExit = true;
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}		

	/**
	 * Toggled by the full-screen button; also picks the sizing branch in adjVideoViewFrame.
	 */
	boolean fullScreen = false;
	
	private void addButton(SegmentedGroup segmented, String buttonStr){
		// Appends to radioButtonList and the group together, so the new button's index matches the
		// RFList entry appended alongside it.
		RadioButton radioButton = (RadioButton)getLayoutInflater().inflate(R.layout.radio_button_item, null);
		radioButtonList.add(radioButton);
		radioButton.setText(buttonStr);
		segmented.addView(radioButton);
		segmented.updateBackground();
	}
	
	private void removeButton(int position) {
		// Removes the button, the list slot and the RFList entry at the same index, then sends the
		// whole list back. For example, with three entries, position 1 drops the middle one and
		// the old entry 2 becomes index 1.
		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented5);
		if (segmented.getChildCount() < 1) {
	        return;
	    }
		if ( radioButtonList.size() < 1 ) return;
		if ( position >= radioButtonList.size() ) return;
		segmented.removeView(radioButtonList.get(position));
		radioButtonList.remove(position);
		
		try {
			tx433Json.getJSONArray("RFList").remove(position);
			clientRender.sendJson(VLinkClient.TAGID_JSON , VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		if (segmented.getChildCount() < 1) {
	        return;
	    }

	    segmented.updateBackground();

	    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
	            RadioGroup.LayoutParams.WRAP_CONTENT,
	            RadioGroup.LayoutParams.WRAP_CONTENT);
	    params.setMargins(0, 0, 0, 0);

	    // The last remaining child gets WRAP_CONTENT with zero margins after the removal.
	    View view = segmented.getChildAt(segmented.getChildCount() - 1);
	    view.setLayoutParams(params);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while the view is in front; onPause releases it.
		CloseSleep();
	}

	public void onPause() {
		super.onPause();
		// Pairs with the wake lock taken in onResume; the saved rotation and selection are read
		// back in onCreate and initButton.
		releaseSleep();
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
	}	
	
	private void initButton(JSONObject json) {
		current_select_ctrl = 0;
		
		try {
			JSONArray arr = json.getJSONArray("RFList");
			current_select_ctrl = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "tx433-selected");
			// The saved selection is reduced only when it is past the last entry. An empty list
			// yields -1.
			if ( current_select_ctrl >= arr.length() ) {
				current_select_ctrl = arr.length() - 1;
			}
			SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented5);
			for(int i=0; i < arr.length(); i++) {
				addButton(segmented, arr.getJSONObject(i).getString("name"));
				// The listener is set before setChecked, so checking the saved button also runs
				// onCheckedChanged and records its index.
				segmented.setOnCheckedChangeListener(this);
				if ( i == current_select_ctrl ) {
					radioButtonList.get(current_select_ctrl).setChecked(true);
				}	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    final int count = group.getChildCount();
	    // checkedId is not used; the index comes from scanning the button list, and the last
	    // checked button wins.
	    for (int i = 0; i < radioButtonList.size(); i++) {
	    	if ( radioButtonList.get(i).isChecked() ) {
	    		current_select_ctrl = i;
	    	}
	    }
	}
		
	// 触摸屏幕事件
	public boolean touchEvent(MotionEvent event) {
		int move_x, move_y;
		int max_dx;
		float max_dy;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 记录坐标
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			move_x = (int) event.getX() - prev_x;
			move_y = (int) event.getY() - prev_y;
			if ( Math.abs(move_x) < 5 && Math.abs(move_y) < 5 ) {
				isMoveing = false;
			}
			
			if ( !isMoveing ) {
				if ( findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE ) {
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
				}
			}
			
			//如果有上下，左右的移动时，才发送云台联动指令
			if ( isMoveing ) { 
				isMoveing = false;
				JSONObject json;
				json = new JSONObject();
				max_dx = 43;
				// Scales the 43 horizontal limit by the view's aspect. For example, at 1080x607,
				// max_dy = 43*607/1080 ≈ 24.17.
				max_dy = (float)max_dx * videoHeight / videoWidth;
				
		        try {
		        	if ( Math.abs(move_x) > Math.abs(move_y) ) {
		        		/* 左右旋转 */
			            float distance = (float) ((double)move_x / (double)videoWidth);
			        	// For example, a 540 px drag on a 1080 px-wide view gives distance 0.5 and
			        	// value 43*0.5/358 ≈ 0.060.
			        	float value = ((float)max_dx * distance) / 358.0f;
				        json = VLinkCommand.deviceMotorCtrl("RL", value, 0);
				        clientRender.sendJson(json);
		        	} else {
		        		/* 上下旋转 */
			            float distance = (float) ((double)move_y / (double)videoHeight);
			        	// For example, a 303 px drag on a 607 px-high view with max_dy 24.17 gives
			        	// distance ≈ 0.499 and value ≈ 0.151.
			        	float value = (max_dy * distance) / 80.0f;
				        json = VLinkCommand.deviceMotorCtrl("UD", value, 0);
				        clientRender.sendJson(json);
		        	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
		}
		return true;
	}	
	
	 public void addTX433Context()
	 {
		try
		{
			// Cleared first; only a non-empty OK sets it and posts message 2, which messageProcess
			// handles with addTX433Obj.
			tx433Name = null;
			final EditText et = new EditText(this);
	        et.setMaxLines(1);
			et.setSingleLine();

	         new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
	             .setIcon(android.R.drawable.ic_input_add)   
	             .setView(et)
	             .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {    
	              public void onClick(DialogInterface dialog, int which){   
	            	  String name = et.getText().toString(); 
	            	  if ( name.equals("")) {  
		                Toast.makeText(getApplicationContext(),getString(R.string.str_devicename_null) + name, Toast.LENGTH_LONG).show();  
	            	  } else {
	            			tx433Name = et.getText().toString();  
		            		
		            	    if ( tx433Name == null ) return;
		                  	// Only names longer than 32 characters are cut, down to their first
		                  	// 30; a 32-character name is kept.
		                  	if ( tx433Name.length() > 32 ) {
		                  		tx433Name = tx433Name.substring(0, 30);
		                  	}
		                  	handler.sendEmptyMessage(2);
	            	  }
	              }   
	             })   
	             .setNegativeButton(getString(R.string.str_cancle), null)
	             .show();  
		}
		catch(Exception ex)
		{
 		}		
	 }

		private void send433(int ctrl) {

			if ( tx433Json == null ) return;

			try {
				// The index is checked against the list before the txcode lookup.
				if ( tx433Json.getJSONArray("RFList").length() <= current_select_ctrl ) return;
				int rf433code = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");
				// Merges the door control bit into the stored code before sending it with rfSend.
				rf433code = gen433code(rf433code, ctrl);
				clientRender.sendJson(VLinkClient.TAGID_JSON ,   VLinkCommand.rfSend(rf433code));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.doorpanel_lock:
				send433(DOOR_LOCK);
				break;
			case R.id.doorpanel_up:
				send433(DOOR_UP);
				break;
			case R.id.doorpanel_stop:
				send433(DOOR_STOP);
				break;
			case R.id.doorpanel_dn:
				send433(DOOR_DOWN);
				break;					
				
			case R.id.imageButtonAdd:
				if ( tx433Json != null ) {			
					try {
						// New entries are allowed only after the list has loaded and while it
						// holds fewer than 8.
						if ( tx433Json.getJSONArray("RFList").length() < 8 ) {
							addTX433Context();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.imageButtonDel:
				if ( tx433Json == null ) break;
				if ( radioButtonList.size() < 1 ) break;
				// The confirmation shows only when CheckTX433Delete.isDelete returns true for the
				// selected index.
				if ( CheckTX433Delete.isDelete(current_select_ctrl) ) {
					String showText = "";
					try {
						if ( tx433Json.getJSONArray("RFList").length() <= current_select_ctrl ){
							break;
						}
						showText = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure))
						.setMessage(showText)
						.setCancelable(false)
		 	            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		 	            	public void onClick(DialogInterface dialog, int id) {
		 	            		dialog.dismiss();
		 	            		// After removal the selection goes back to index 0, and the first
		 	            		// remaining button is checked.
		 	            		removeButton(current_select_ctrl);
		 	            		current_select_ctrl = 0;
		 	            		if ( radioButtonList.size() > 0 ) {
		 	            			radioButtonList.get(0).setChecked(true);
		 	            		}
		 	            	}
		 	 	        })
		 	            .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
		 	            	public void onClick(DialogInterface dialog, int id) {
		 	            		dialog.dismiss();
		 	            	}
		 	 	        }).create().show();
				}
				
				break;
			case R.id.imageButtonFullScreen:
				// Entering full screen hides the top toolbar and forces landscape; leaving
				// restores portrait, and each way requests the stream with its own arguments.
				if (!fullScreen) {
					fullScreen = true;
					findViewById(R.id.toolbarTop).setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					try {
						clientRender.startVideoStream(0, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					fullScreen = false;
					findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					try {
						clientRender.startVideoStream(2, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// onConfigurationChanged also passes the size once the rotation has taken place.
				videoView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
				break;
			case R.id.imageButtonRotate:
				if ( rotate == 0 ) {
					rotate = 180;
				} else {
					rotate = 0;
				}
				videoView.setRotate(rotate);
				break;
			case R.id.imageButtonExit:
				// A snapshot is saved as face.jpg in the device's photo folder before closing.
				videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + "face.jpg");
				finish();
				break;
			case R.id.imageButtonMic:
				// The selected state records whether the microphone is on, and the icon follows
				// it.
				if ( v.isSelected() ) {
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
					v.setSelected(false);
					vLinkVoip.microphoneEnable(0);
				} else {
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
					v.setSelected(true);
					vLinkVoip.microphoneEnable(1);
				}	
				break;
			case R.id.imageButtonPlayback:
				// Same toggle pattern as the mic, for speaker playback.
				if ( v.isSelected() ) {
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
					v.setSelected(false);
					vLinkVoip.speakEnable(0);
				} else {
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
					v.setSelected(true);
					vLinkVoip.speakEnable(1);
				}	
				break;				
			case R.id.imageButtonPhoto:
				{
					Calendar c = Calendar.getInstance();
					// The file name is a local timestamp, yyyyMMdd-HHmmss.jpg; Calendar.MONTH
					// counts from 0, hence the +1.
					String dateTime = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
							c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE),
					        c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
					videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + dateTime);
			        Vibrator vibrator= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			        // No delay, 50 ms of vibration, and -1 means no repeat.
			        long pattern[]={0, 50};
					vibrator.vibrate(pattern, -1);
				}
				break;
			case R.id.imageButtonRecord:
				{
					if ( v.isSelected() ) {
						((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
						v.setSelected(false);
						videoView.fileRecorderClose();
					} else {
						((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
						v.setSelected(true);
						
						try {
							// Starting a recording requests the stream again before opening a
							// timestamped .avi in the device's video folder.
							clientRender.startVideoStream(2, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Calendar c = Calendar.getInstance();
						String dateTime = String.format("%04d%02d%02d-%02d%02d%02d.avi",
								c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE),
						        c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
						videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + dateTime);
					}					
				}

				break;
			}
		}
		
		void addTX433Obj(String name)
		{
			JSONObject json = new JSONObject();
			try {
				JSONArray array = tx433Json.getJSONArray("RFList");
				Random rand = new SecureRandom();
				// Masking to 31 bits gives a code from 0 to 2147483647, so send433 can read it
				// back with getInt.
				long codeValue = rand.nextLong() & 0x7fffffff;
				json.put("name", name);
				json.put("txcode", codeValue);
				array.put(json);
				tx433Json.put("RFList", array);
				
				SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented5);
				addButton(segmented, name);
				segmented.setOnCheckedChangeListener(this);
				// The whole list is sent, not just the new entry.
				clientRender.sendJson(VLinkClient.TAGID_JSON ,   VLinkCommand.rfSaveInfo(tx433Json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Set by the name dialog and read by message 2.
		 */
		String tx433Name;
		void messageProcess(Message msg) {
			Bundle bundle = msg.getData();
			
			switch(msg.what){
			case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
				adjVideoViewFrame(msg.arg1, msg.arg2);
				break;
				
			case VLinkVideo2DView.MSG_ONDRAW:
				videoView.setShowEnable(true);
				break;
				
			case VLinkClientRender.MSG_FRAME_RECVED:
			{
				VLinkFrameBuffer.Frame f;
				// Drains every queued JSON frame; the loop leaves only through return, so control
				// never reaches case 2 below.
				while (true) {
					f = jsonFrame.get();
					if (f ==null) {
						return;
					}
					
					try {
						// Only the first RFRead reply is used; later frames are freed without
						// parsing.
						if ( tx433Json == null ) {
							JSONObject json = new JSONObject(new String(f.buffer, 0, f.size));
							
							String res = json.getString("RES");
							if(res.equals("RFRead")){
								// A null data field becomes an empty object, and a missing RFList
								// becomes an empty array, so later getJSONArray("RFList") calls
								// find one.
								if ( json.isNull("data") ) {
									tx433Json = new JSONObject();
								} else {
									tx433Json = json.getJSONObject("data");
								}
								
								if (tx433Json.isNull("RFList")) {
									JSONArray rfarray = new JSONArray();
									tx433Json.put("RFList", rfarray);
								}	

								initButton(tx433Json);
								// Zero makes the next scheduled MSG_GET_RFCONFIG do nothing,
								// ending the retries.
								get_rf_config_cnt = 0;
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Releases the frame just taken before fetching the next one.
					jsonFrame.free();
				}
			}
				
			case 2:
				if ( tx433Name == null ) return;
				SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented5);
				addTX433Obj(tx433Name);
				// If the new entry is the only button, it is checked and selected as index 0.
				if (segmented.getChildCount() < 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
			    } 		
				break;

			case VLinkClient.MSG_DISCONNECTED:
				finish();
				break;
			case MSG_GET_RFCONFIG:
			{
				// With no reply, requests go out at about 0 to 7 seconds, 8 in all. Only the first
				// attempt, at count 8, also starts the stream.
				if ( get_rf_config_cnt > 0 ) {
					try {
						clientRender.sendJson(VLinkClient.TAGID_JSON ,   VLinkCommand.rfReadInfo());
						if ( get_rf_config_cnt == 8 ) {
						 	clientRender.startVideoStream(2, 1);	
						}
						if ( get_rf_config_cnt > 0 )
							get_rf_config_cnt--;
						handler.postDelayed(new Runnable()
		                {
		                  public void run()
		                  {
		                    handler.sendEmptyMessage(MSG_GET_RFCONFIG);
		                  }
		              }, 1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				break;
			}
			}
		}
		
		private void adjVideoViewFrame(int w, int h) {
			// A reported width below 1 is ignored.
			if (w < 1) {
				return;
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
	        ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
			int dstw,dsth;
			// Full screen takes the longer display side as the width. Otherwise the video keeps
			// its aspect: scaled to the display height in landscape, or to the width in portrait.
			// For example, 1280x720 on a 1080x1920 portrait display gives scale 0.84375 and a
			// 1080x607 frame.
			if (fullScreen) {
				if (dm.widthPixels > dm.heightPixels) {
					dstw = dm.widthPixels;
					dsth = dm.heightPixels;
				} else {
					dstw = dm.heightPixels;
					dsth = dm.widthPixels;
				}
			} else {
				float scale;
				if (dm.widthPixels > dm.heightPixels) {
					scale = (float)dm.heightPixels / (float)h;
				} else {
					scale = (float)dm.widthPixels / (float)w;
				}
				dstw = (int)((float)w * scale);
				dsth = (int)((float)h * scale);
			}
			// Stored for touchEvent, which scales drags by the displayed size.
			videoWidth = dstw;
			videoHeight = dsth;
	        params.width = dstw;
	        params.height = dsth;
	        layoutVideoView.setLayoutParams(params);		
		}
		
		// Keeps the remote's code above the low 12 bits and puts the control bits at bit 8.
		public int gen433code(int opCode, int ctrl)
		{
			// For example, opCode 0x12345678 with DOOR_UP (4) becomes 0x12345000 | 0x400 =
			// 0x12345400.
			opCode &= 0xfffff000;
			opCode |= (ctrl<<8);
			return opCode;
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
