/*
 * Runs the live view screen for one VLink device. It streams video into a VLinkVideo2DView,
 * toggles microphone, speaker, recording, snapshots and full screen, and turns drags on the
 * picture into pan and tilt motor commands. It also shows the TX433 remote entries held on the
 * device, a JSON object with an "RFList" array, as radio buttons, and the door buttons send the
 * selected entry's code with a command folded into it. onCreate builds the layout before
 * clientInit adds the video view to it, then starts a Handler loop that asks for the RF list once
 * a second until a reply arrives or eight tries are used. Messages posted to the handler go to
 * messageProcess, and tx433Json, radioButtonList and current_select_ctrl are kept in step so that
 * a button's index is its RFList index.
 */
package www.VlinkApp;

import android.app.Activity;
import android.app.AlertDialog;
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

public class VRealViewYingLongTX433 extends Activity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {

	/**
	 * Registered for three payload types in clientInit and handed to the video view, which reads
	 * frames from it, so it must exist before that view is built.
	 */
	private VLinkFrameBuffer vFrame;
	/**
	 * Holds incoming JSON replies; messageProcess drains it on each MSG_FRAME_RECVED.
	 */
	private VLinkFrameBuffer jsonFrame;
	private boolean isExit = false;

	/**
	 * Taken from the launching Intent by VLinkParam.popParam; its client carries the connection
	 * and device.strcid keys the saved settings and the photo and video folders.
	 */
	private VDevice  vDevice;

	/* notify socket message event */

	private Handler handler;
	private LinearLayout videoLayout;
	RelativeLayout layoutVideoView;
	private VLinkVideo2DView videoView;
	private VLinkClient vClient;

	private TextView labelACPowerSts;
	private TextView labelBTPowerSts;
	private TextView labelDoorSts;
	private VLinkVoip vLinkVoip;

	/**
	 * Start at 720 by 1280 in clientInit, then hold the on-screen size computed by
	 * adjVideoViewFrame.
	 */
	private int videoHeight;
	private int videoWidth;
	/**
	 * RF list requests still allowed: 8 from varinit, counted down by each MSG_GET_RFCONFIG, and
	 * set to 0 once an RFRead reply is parsed, which ends the polling.
	 */
	private int get_rf_config_cnt;
	private final int MSG_GET_RFCONFIG = 12;

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Must run before setContentView, because Android rejects requestWindowFeature once content is
	 * set; uiInit calls it first for that reason.
	 */
	private void hideStatusBar() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Routes every toolbar and door button to onClick; the full screen button starts hidden and
	 * becomes visible through a tap on the video in touchEvent.
	 */
	private void uiInit() {
		hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.setContentView(R.layout.real_view_yinglong_tx433);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

		findViewById(R.id.imageButtonRotate).setOnClickListener(this);

		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);

		findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);

		labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);


	}
	/**
	 * Order matters: uiInit provides layoutVideoView that clientInit fills, clientInit creates
	 * videoView and handler used below, and varinit sets the poll budget before the first
	 * MSG_GET_RFCONFIG is handled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiInit();
		clientInit();
		varinit();

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchEvent(event);
				return true;
			}
		});
		// Restores the rotation that onPause saved for this device.
		rotate = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);


	}

	/**
	 * Stops the stream and hides the view, then unregisters the handler before the voip and render
	 * objects it works with are destroyed.
	 */
	private void clientDestroy() {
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
	 * Resets drag state and gives the RF list poll its budget of 8 requests.
	 */
	void varinit() {
		isMoveing    = false;
		prev_x = 0;
		prev_y = 0;
		get_rf_config_cnt = 8;
	}

	/**
	 * The handler has to exist before VLinkClientRender, the video view and the event
	 * registration, since each is given it to post messages back to messageProcess.
	 */
	void clientInit() {
		vDevice = (VDevice) VLinkParam.popParam(this.getIntent());
		/* set video show frame */
		vClient = vDevice.vLinkClient;
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		/* set handle to receive message */
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};

		clientRender = new VLinkClientRender(vClient, handler);

		/* notify eager for video or audio or json data */
		vFrame = new VLinkFrameBuffer(1024,            // video data buffer size
				new byte[] { 0x0e, 0x0f, 0x10 }); // video pt

		jsonFrame = new VLinkFrameBuffer(8, // json data buffer size
		new byte[] { VLinkClient.TAGID_JSON }); // json pt

		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);

		/* create video render */
		videoView = new VLinkVideo2DView(this, handler, vFrame,
				outMetrics.widthPixels, outMetrics.heightPixels);

		/* create client voip object */
		vLinkVoip = new VLinkVoip(this, clientRender);

		/* register message handle */
		vClient.registerEventHandle(handler);
		/* trigger a event to start */
		vClient.triggerEvent(handler);

		// Index 0 puts the video first among the RelativeLayout's children, so the overlaid
		// controls draw above it.
		layoutVideoView.addView(videoView, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		videoView.setLayoutParams(layoutParams);

		// Assumes a 1280 by 720 picture until MSG_VIEW_SIZE_CHANGE passes another size to
		// adjVideoViewFrame.
		videoHeight = 720;
		videoWidth  = 1280;
		adjVideoViewFrame(videoWidth, videoHeight);
	}

	private void releaseSleep() {
		wakeLock.release();
	}

	/**
	 * Makes and acquires a new full wake lock on each resume to keep the screen lit; releaseSleep
	 * in onPause releases the one from the latest call.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Bklight Lock");
		wakeLock.acquire();
	}

	/**
	 * Passes the new display size to the video view, for example after the full screen toggle
	 * switches orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		videoView.screenSizeChangeed(outMetrics.widthPixels,
				outMetrics.heightPixels);
	}

	@Override
	protected void onDestroy() {
		isExit = true;
		// Drops pending messages, including a delayed RF poll, before clientRender is torn down in
		// clientDestroy.
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}

	/**
	 * Returns true without adding items, so the menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/**
	 * Parallel to RFList: the button at index i names entry i, which lets onCheckedChanged turn a
	 * checked button into an RFList index.
	 */
	private ArrayList<RadioButton> radioButtonList  = new ArrayList<RadioButton>();

	private boolean isMoveing = false;
	/**
	 * Inflates one radio button, records it in radioButtonList at the next index and appends it to
	 * the group, refreshing the group's background after each add.
	 */
	private void addButton(SegmentedGroup segmentedGroup,String title){
		RadioButton button = (RadioButton)getLayoutInflater().inflate(R.layout.radio_button_item, null);

		radioButtonList.add(button);

		button.setText(title);
		segmentedGroup.addView(button);

		segmentedGroup.updateBackground();
	}

	/**
	 * Returns without change when the group or list is empty or i is past the end. Otherwise
	 * removes the view, the list entry and the RFList entry at the same index, then sends the
	 * whole list back with rfSaveInfo so the device stores it.
	 */
	private void removeButton(int i) {
		SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);

		int count = segmentedGroup.getChildCount();
		if (count < 1)
			return;

		if (radioButtonList.size() < 1)
			return;

		if (i >= radioButtonList.size())
			return;

		segmentedGroup.removeView(radioButtonList.get(i));
		radioButtonList.remove(i);

		try {
			tx433Json.getJSONArray("RFList").remove(i);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// When buttons remain, the group background is refreshed and the new last button gets
		// wrap-content layout with zero margins.
		count = segmentedGroup.getChildCount();

		if (count < 1)
			return;

		segmentedGroup.updateBackground();

		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		segmentedGroup.getChildAt(count - 1).setLayoutParams(layoutParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while the view is in front; onPause releases it.
		CloseSleep();
	}

	/**
	 * Persists rotation and the selected remote index per device; onCreate and initButton read
	 * them back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		releaseSleep();
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
	}

	/**
	 * Index of the selected remote in both RFList and radioButtonList; send433 and the delete path
	 * compare it with the list length before use.
	 */
	private int current_select_ctrl = 0;
	/**
	 * Builds one button per RFList entry and checks the saved selection, clamped to the last
	 * index: a saved 5 with 3 entries becomes 2, and with an empty list it becomes -1, so no
	 * button is checked.
	 */
	private void initButton(JSONObject obj){

		JSONArray jsonArray = null;
		current_select_ctrl = 0;
		try {
			jsonArray = obj.getJSONArray("RFList");

			current_select_ctrl = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "tx433-selected");

			if (current_select_ctrl >= jsonArray.length())
				current_select_ctrl = jsonArray.length()-1;

			SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);

			String title;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jdevice = jsonArray.getJSONObject(i);

				title = jdevice.getString("name");

				addButton(segmentedGroup,title);

				// Set inside the loop, so an empty list attaches no listener here; checking the
				// button afterwards fires onCheckedChanged, which stores the same index.
				segmentedGroup.setOnCheckedChangeListener(this);
				if(i == current_select_ctrl)
					radioButtonList.get(current_select_ctrl).setChecked(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Ignores checkedId and scans radioButtonList for the checked button, whose position becomes
	 * the selection.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int count = group.getChildCount();

		for (int i = 0; i < radioButtonList.size(); i++) {
			if (radioButtonList.get(i).isChecked()) {
				current_select_ctrl = i;
			}
		}
	}

	private int prev_x;
	private int prev_y;

	/**
	 * A gesture counts as a tap when it ends under 5 pixels from its start on both axes, even if
	 * move events arrived; a tap toggles the full screen button, anything else becomes a motor
	 * step.
	 */
	public boolean touchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
		}
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int dx = (int) event.getX() - prev_x;
			int dy = (int) event.getY() - prev_y;

			if ((Math.abs(dx) < 5) && (Math.abs(dy) < 5)) {
				isMoveing = false;
			}

			if (!isMoveing) {
				if (findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE)
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
				else
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
			}

			if (isMoveing) {
				isMoveing = false;

				JSONObject jsonObject = new JSONObject();
				try {
					// Only the larger axis moves: a mostly horizontal drag sends "RL", otherwise
					// "UD", with sign following direction. With the view at 1080 by 607, a 540
					// pixel right drag gives 540/1080*43/358 ≈ 0.060; fvangle is 607*43/1080 ≈
					// 24.17, so a 303 pixel down drag gives about 0.5*24.17/80 ≈ 0.151.
					float fvangle = videoHeight * 43.0f / videoWidth;
					if (Math.abs(dx) > Math.abs(dy)) {
						float fRL = (float) ((double) dx / videoWidth) * 43.0f / 358.0f;

						clientRender.sendJson(VLinkCommand
								.deviceMotorCtrl("RL", fRL, 0));

					} else {
						float fUD = (float) ((double) dy / videoHeight) * fvangle / 80.0f;

						clientRender.sendJson(VLinkCommand
								.deviceMotorCtrl("UD", fUD, 0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			break;

		default:

		}

		return true;
	}

	/**
	 * Single-bit commands for send433; gen433code places them in bits 8 to 11 of the transmit
	 * code.
	 */
	public static final int DOOR_DOWN      = 0x00000001;
	public static final int DOOR_STOP      = 0x00000002;
	public static final int DOOR_UP        = 0x00000004;
	public static final int DOOR_LOCK      = 0x00000008;
	/**
	 * Name typed in the add dialog, read when messageProcess handles TX433_ADD.
	 */
	String tx433Name;

	/**
	 * An empty entry shows a toast and adds nothing. Names over 32 characters are cut to their
	 * first 30, so 33 characters become 30 while 32 stay whole. The add itself is posted as
	 * TX433_ADD and done by messageProcess.
	 */
	public void addTX433Context() {

		try {

			tx433Name = null;
			final EditText et = new EditText(this);
			et.setMaxLines(1);
			et.setSingleLine();
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.str_input_name))
					.setIcon(android.R.drawable.ic_input_add).setView(et)
					.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String item = et.getText().toString();
							if (item.equals("")) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.str_devicename_null)
												+ item, Toast.LENGTH_LONG).show();
								return;
							}

							tx433Name = et.getText().toString();

							if (tx433Name != null) {

								if (tx433Name.length() > 32)
									tx433Name = tx433Name.substring(0, 30);

								handler.sendEmptyMessage(TX433_ADD);
							}
						}
					})
					.setNegativeButton(getString(R.string.str_cancle), null)
					.show();
		} catch (Exception e) {

		}
	}
	/**
	 * Does nothing before the RF list is read or when the selection is past its end; otherwise
	 * merges cmd into the selected entry's txcode and sends it with rfSend.
	 */
	private void send433(int cmd){
		if(tx433Json == null)
			return;
		try {
			if(tx433Json.getJSONArray("RFList").length() <= current_select_ctrl)
				return;

			int code = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");
			code = gen433code(code,cmd);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(code));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButtonMic:
		{
			// The view's selected state records whether the mic is on; icon and microphoneEnable
			// follow it.
			if(view.isSelected()){
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
				view.setSelected(false);
				vLinkVoip.microphoneEnable(0);
			}else{
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));
				view.setSelected(true);
				vLinkVoip.microphoneEnable(1);
			}
			break;
		}
		case R.id.imageButtonRotate:
			// Flips between 0 and 180 degrees; onPause saves the value.
			if(rotate == 0)
				rotate =180;
			else
				rotate = 0;
			videoView.setRotate(rotate);
			break;
		// Entering hides the top toolbar, asks for landscape and calls startVideoStream(0,1);
		// leaving restores toolbar and portrait and calls startVideoStream(2,1).
		case R.id.imageButtonFullScreen:
			if(fullScreen == false){
				fullScreen = true;
				findViewById(R.id.toolbarTop).setVisibility(View.GONE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				try {
					clientRender.startVideoStream(0,1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				fullScreen = false;
				findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				try {
					clientRender.startVideoStream(2,1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reports the current display size at once; the requested orientation change may
			// complete later and arrive through onConfigurationChanged.
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			videoView.screenSizeChangeed(outMetrics.widthPixels,outMetrics.heightPixels);

			break;
		case R.id.imageButtonPlayback:
		{
			if(view.isSelected()){
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
				view.setSelected(false);
				vLinkVoip.speakEnable(0);
			}else{
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
				view.setSelected(true);
				vLinkVoip.speakEnable(1);
			}
			break;
		}
		case R.id.imageButtonExit:
			finish();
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
		case R.id.doorpanel_lock:
			send433(DOOR_LOCK);
			break;

		case R.id.imageButtonAdd:

			// Nothing is added before the RF list has arrived or once it holds 8 entries.
			if (tx433Json != null) {
				try {
					if(tx433Json.getJSONArray("RFList").length() < 8){
						addTX433Context();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.imageButtonDel:

			// Needs a loaded list and at least one button, and CheckTX433Delete.isDelete must
			// allow the selected index; the confirmation shows that entry's name.
			if (tx433Json != null) {
				if(radioButtonList.size() < 1)
					return;
				boolean isdelete = true;
				isdelete = CheckTX433Delete.isDelete(current_select_ctrl);

				if(isdelete == false)
					return;

				String tx433ItemName = "";
				try {
					if(tx433Json.getJSONArray("RFList").length() <= current_select_ctrl)
						return;

					tx433ItemName = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure))
						.setMessage(tx433ItemName).setCancelable(false).
						setPositiveButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										// After removal the selection returns to index 0 and the
										// first remaining button is checked.
										removeButton(current_select_ctrl);
										current_select_ctrl = 0;

										if(radioButtonList.size() > 0 )
											radioButtonList.get(0).setChecked(true);

									}
								})
						.setNegativeButton(getString(R.string.str_cancle),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
			break;
		case R.id.imageButtonPhoto:
		{
			Calendar mCalendar = Calendar.getInstance();

			// Names the file by local time as yyyyMMdd-HHmmss.jpg; Calendar months start at 0,
			// hence the +1.
			String ctime = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH) + 1,
					mCalendar.get(Calendar.DAY_OF_MONTH),
					mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE),
					mCalendar.get(Calendar.SECOND));

			videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid)+ "/" + ctime);
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// No delay, then a 50 ms buzz; -1 means the pattern does not repeat.
			long[] pattern = {0, 50};
			vib.vibrate(pattern, -1);
		}
		break;
		case R.id.imageButtonRecord:
		{
			if(view.isSelected()){
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
				view.setSelected(false);
				videoView.fileRecorderClose();

			}else{
				((ImageButton)view).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
				view.setSelected(true);

				try {
					// Calls startVideoStream(2,1) before opening an .avi file named the same way
					// as snapshots; stopping just closes the recorder.
					clientRender.startVideoStream(2,1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Calendar mCalendar = Calendar.getInstance();

				String ctime = String.format("%04d%02d%02d-%02d%02d%02d.avi",
						mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH) + 1,
						mCalendar.get(Calendar.DAY_OF_MONTH),
						mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE),
						mCalendar.get(Calendar.SECOND));
				videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + ctime);

			}
		}
		break;

		default:
			break;
		}
	}

	private boolean fullScreen = false;
	private VLinkClientRender clientRender;
	private int rotate = 0;

	private static final int TX433_ADD         = 2;

	/**
	 * The random code is masked to 31 bits, so it is non-negative and fits the int send433 reads
	 * with getInt; its low 12 bits are replaced by gen433code on each send. The entry is appended
	 * to RFList, a button added at the matching index, and the whole object sent with rfSaveInfo.
	 */
	void addTX433Obj(String txName) {
		try {
			JSONObject tx433       = new JSONObject();
			JSONArray  jsonArray   = tx433Json.getJSONArray("RFList");
			Random rand = new SecureRandom();
			long txCode = rand.nextLong() & 0x7FFFFFFFL;
			tx433.put("name", txName);
			tx433.put("txcode", txCode);

			jsonArray.put(tx433);

			tx433Json.put("RFList",jsonArray);

			SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);

			addButton(segmentedGroup,txName);

			segmentedGroup.setOnCheckedChangeListener(this);

			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until the first RFRead reply; add, delete and send433 check it first.
	 */
	private JSONObject tx433Json = null;
	void messageProcess(Message msg) {

		Bundle bundle = msg.getData();
		switch (msg.what) {
		case VLinkVideo2DView.MSG_ONDRAW:
			videoView.setShowEnable(true);
			break;
		case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;
		case VLinkClientRender.MSG_FRAME_RECVED: {
			// Drains every queued JSON frame until get returns null; free is called after each
			// one, whether it parsed or not.
			while (true) {
				VLinkFrameBuffer.Frame frame = jsonFrame.get();

				if (frame == null)
					break;
				try {
					// Frames are parsed only while the RF list is unknown; later ones are freed
					// unread, and replies whose RES is not RFRead are dropped.
					if(tx433Json == null){
						JSONObject jsonObj = new JSONObject(new String(
								frame.buffer, 0, frame.size));

						String jType = jsonObj.getString("RES");

						if (jType.equals("RFRead")) {
							// A null "data" gives an empty object and a missing "RFList" an empty
							// array, so later code can read RFList without further checks.
							if(jsonObj.isNull("data"))
								tx433Json = new JSONObject();
							else
								tx433Json = jsonObj.getJSONObject("data");
							if(tx433Json.isNull("RFList")){
								JSONArray jsonArray = new JSONArray();
								tx433Json.put("RFList", jsonArray);
							}
							initButton(tx433Json);
							// Zeroing the budget makes the next scheduled poll do nothing.
							get_rf_config_cnt = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonFrame.free();
			}
			break;
		}

		case VLinkClient.MSG_DISCONNECTED:
			finish();
			break;
		case TX433_ADD:
			if (tx433Name != null) {
				SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);

				addTX433Obj(tx433Name);
				// If this add produced the group's first button, it is checked and selected, so
				// adding to an empty list selects index 0.
				if(segmentedGroup.getChildCount() < 2){
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}

			}
			break;

		case MSG_GET_RFCONFIG:
			// Sends rfReadInfo and schedules itself 1 s later while the budget lasts: counts 8
			// down to 1 give at most eight requests, and the first one, at count 8, also starts
			// the video stream.
			if (get_rf_config_cnt > 0) {

				try {
					clientRender
							.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());

					if (get_rf_config_cnt == 8) {
						clientRender.startVideoStream(2, 1);
					}

					if (get_rf_config_cnt > 0)
						get_rf_config_cnt--;
					handler.postDelayed(new Runnable() {
		
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_GET_RFCONFIG);
		
						}
					}, 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			break;
		}

	}// msg end

	/**
	 * The parameters shadow the fields of the same name. Full screen fills the display with its
	 * longer side as width; otherwise the frame scales to the screen height in landscape or width
	 * in portrait. For portrait 1080 by 1920 and 1280 by 720, scale 1080/1280 = 0.84375 gives 1080
	 * by 607.
	 */
	private void adjVideoViewFrame(int videoWidth, int videoHeight) {

		// A width below 1 leaves the layout and fields unchanged.
		if (videoWidth < 1)
			return;
		int calvideoWidth = 0;
		int calvideoHeight = 0;
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		ViewGroup.LayoutParams videoParams = layoutVideoView.getLayoutParams();

		if (fullScreen == true) {

			if (outMetrics.widthPixels > outMetrics.heightPixels) {
				calvideoWidth = outMetrics.widthPixels;
				calvideoHeight = outMetrics.heightPixels;
			} else {
				calvideoWidth = outMetrics.heightPixels;
				calvideoHeight = outMetrics.widthPixels;
			}

		} else {
			float scale = 1.0f;
			if (outMetrics.widthPixels > outMetrics.heightPixels) {

				scale = outMetrics.heightPixels / (float) videoHeight;

			} else {
				scale = outMetrics.widthPixels / (float) videoWidth;

			}

			calvideoWidth = (int) ((float) videoWidth * scale);
			calvideoHeight = (int) ((float) videoHeight * scale);

		}

		// touchEvent reads these fields for the motor scaling.
		this.videoWidth = calvideoWidth;
		this.videoHeight = calvideoHeight;

		videoParams.width = calvideoWidth;
		videoParams.height = calvideoHeight;
		layoutVideoView.setLayoutParams(videoParams);
	}
	/**
	 * Clears the low 12 bits and puts id at bit 8: base 0x12345678 with DOOR_UP (4) becomes
	 * 0x12345000 | 0x400 = 0x12345400, leaving the low 8 bits zero.
	 */
	public int gen433code(int baseCode, int id) {
		baseCode &= (~0x0FFF);
		baseCode |= (id<<8);
		return baseCode;
	}

}
