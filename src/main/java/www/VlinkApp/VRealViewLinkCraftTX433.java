/*
 * Shows a device's live video and audio and drives a list of RF transmitter entries kept on the
 * device as a JSON object with an "RFList" array. onCreate takes the VDevice passed in the intent.
 * Each onResume rebuilds the render pipeline, wake lock and button group, then starts two
 * self-reposting loops on the main-thread handler: one polls the device for switch status and then
 * the RF list, the other restarts the video stream when drawn frames stop. messageProcess receives
 * every device reply and library event; it fills tx433Json and the buttons from the RFRead reply,
 * and switches to relay mode when a UartComm reply reports DevType "Relay". Button presses turn
 * the selected entry's txcode and a key into an rfSend command, and list edits are written back
 * whole with rfSaveInfo.
 */
package www.VlinkApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.LinkCraftSwitchSeting;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;
import www.vscomm.net.vlink.VLinkVoip;

public class VRealViewLinkCraftTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private boolean isExit = false;
	private VLinkClient vClient;
	private VLinkClientRender clientRender;
	private Handler handler; // main thread
	private VLinkFrameBuffer vFrame;
	private VLinkFrameBuffer jsonFrame;
	private VLinkVoip vLinkVoip;
	private VLinkVideo2DView videoView;
	private VDevice vDevice;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * Private message ids handled in messageProcess alongside message 2 and the ids defined by the
	 * client, render and view classes.
	 */
	private final int MSG_GET_RFCONFIG = 0x000C;
	private final int MSG_TICKS = 0x000D;
	private int rotate = 0;
	/**
	 * Index i here is the button for RFList entry i, because buttons are only appended in RFList
	 * order; onCheckedChanged relies on this to turn a checked button back into an entry index.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	private boolean isMoveing = false;
	private int prev_x, prev_y;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
	private LinearLayout videoLayout;
	RelativeLayout layoutVideoView;
	/**
	 * Null until the first RFRead reply after onResume, which resets it. It holds "RFList", an
	 * array of objects with "name", "txcode" and optionally "SwitchDelay".
	 */
	private JSONObject tx433Json = null;
	/**
	 * Start at 1280x720 in clientInit, then adjVideoViewFrame replaces them with the on-screen
	 * pixel size of the video layout; touchEvent scales drag distances by these values.
	 */
	private int videoHeight;
	private int videoWidth;
	private boolean fullScreen = false;
	/**
	 * Set to true by the first UartComm reply whose DevType is "Relay" and never set back to false
	 * here, so relay mode lasts for the life of this activity instance.
	 */
	private Boolean isDelayKey = false;

	/**
	 * Runs in onCreate and again in each onResume. Only the buttons listed here get this activity
	 * as their click listener.
	 */
	private void uiInit() {
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) this.findViewById(R.id.videoviewsmartdoor);
		findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);
		findViewById(R.id.doorpanel_ctrl).setOnClickListener(this);
		findViewById(R.id.imageButtonClick).setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
		labelACPowerSts = (TextView) this.findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) this.findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) this.findViewById(R.id.textViewBattSts);
		findViewById(R.id.imageButtonClick).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		// Must run before setContentView, because Android only accepts requestWindowFeature before
		// content is added.
		hideStatusBar();
		setContentView(R.layout.real_view_inkcfaft_tx433);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Without a VDevice there is no client to talk to, so the activity closes at once.
		vDevice = (VDevice) VLinkParam.popParam(getIntent());
		if (vDevice == null) {
			finish();
			return;
		}
		vClient = vDevice.vLinkClient;
		uiInit();
	}

	/**
	 * Reverses clientInit. It stops the stream with startVideoStream(0) while the render still
	 * exists, detaches the view and event handler, and only then destroys voip and render.
	 */
	private void clientDestroy() {
		try {
			clientRender.startVideoStream(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		videoView.setShowEnable(false);
		layoutVideoView.removeView(videoView);
		vClient.unRegisterEventHandle(handler);
		vLinkVoip.destroy();
		clientRender.destroy();
	}

	void varinit() {
		this.isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		// Gives MSG_GET_RFCONFIG five polls. get_step is not reset here, so after a UartComm reply
		// later resumes poll with the RF read directly.
		get_rf_config_cnt =5;
	}

	void clientInit() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Created on the main thread, so every device event, frame notice and posted runnable
		// reaches messageProcess on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				VRealViewLinkCraftTX433.this.messageProcess(msg);
			}
		};
		clientRender = new VLinkClientRender(vClient, handler); // 视频和声音
		// Two frame buffers hang off one render. Frames tagged 14, 15 or 16 go to vFrame, which
		// the video view draws from, and JSON frames go to the 8-slot jsonFrame that
		// messageProcess drains.
		vFrame = new VLinkFrameBuffer(1024, new byte[] { 14, 15, 16 });
		jsonFrame = new VLinkFrameBuffer(8, new byte[] { VLinkClient.TAGID_JSON });
		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);
		videoView = new VLinkVideo2DView(this, handler, vFrame, dm.widthPixels, dm.heightPixels);
		vLinkVoip = new VLinkVoip(this, clientRender);
		vClient.registerEventHandle(handler);
		// Registration comes first so that the event triggered here is delivered to this handler.
		vClient.triggerEvent(handler);
		layoutVideoView.addView(videoView, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		videoView.setLayoutParams(lp);
		videoHeight =  720 ;
		videoWidth = 1280 ;
		// Sizes the layout from a 1280x720 default until MSG_VIEW_SIZE_CHANGE reports the real
		// size.
		adjVideoViewFrame(videoWidth,videoHeight);
	}

	private void releaseSleep() {
		// Paired one-to-one with CloseSleep: onResume acquires a new lock each time and onPause
		// releases it.
		wakeLock.release();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock keeps the screen on while viewing. It is released in onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Tells the video view the new screen size so its drawing area matches after rotation.
		videoView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
	}

	private void addButton(SegmentedGroup radioGroup, String word) {
		// Each button is appended to both the list and the group, which keeps their indexes
		// aligned with RFList.
		final RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
		radioButtonList.add(button);
		button.setText(word);
		radioGroup.addView(button);
		radioGroup.updateBackground();
	}

	/**
	 * Ignores an empty group, an empty list or an index past the end. Otherwise it removes the
	 * same index from the group, the list and RFList, then sends the whole config back with
	 * rfSaveInfo.
	 */
	private void removeButton(int btnindex) {
		SegmentedGroup radioGroup = (SegmentedGroup) findViewById(R.id.segmented5);
		if (radioGroup.getChildCount() < 1)
			return;
		if (radioButtonList.size() < 1)
			return;
		if (btnindex >= radioButtonList.size())
			return;
		radioGroup.removeView(radioButtonList.get(btnindex)); // remove original
		radioButtonList.remove(btnindex);
		try {
			tx433Json.getJSONArray("RFList").remove(btnindex);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (radioGroup.getChildCount() < 1)
			return;
		radioGroup.updateBackground();
		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		// Clears the margins of whatever button is now last, after the group background has been
		// redrawn.
		radioGroup.getChildAt(radioGroup.getChildCount() - 1).setLayoutParams(lp);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the config and the buttons makes them load again from the device's next RFRead
		// reply on every resume.
		tx433Json = null;
		radioButtonList.clear();
		final SegmentedGroup radioGroup = (SegmentedGroup) findViewById(R.id.segmented5);
		radioGroup.removeAllViews();
		Log.e(TAG, "onResume");
		// Must come before clientInit, which adds the video view to layoutVideoView.
		uiInit();
		CloseSleep();
		clientInit();
		varinit();
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				VRealViewLinkCraftTX433.this.touchEvent(event);
				return true;
			}
		});
		// Rotation is stored per device under its strcid and saved back in onPause.
		rotate = DataBase.getDeviceValueInt(VRealViewLinkCraftTX433.this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);
		// Starts the config poll at once. vframes 0 makes the first tick, 200 ms later, find no
		// frames and start the stream in the mode that matches fullScreen, then reset vframes to
		// 10.
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
		vframes = 0;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_TICKS);
			}
		}, 200);
	}

	@Override
	public void onPause() {
		Log.e(TAG, "onPause");
		// Stops the polling and tick loops, along with any pending button resets, and lets go of
		// what onResume made (render, voip, view, wake lock). onResume starts them again.
		handler.removeCallbacksAndMessages(null);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		// The selection is saved per device, and initButton reads it back.
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
		clientDestroy();
		releaseSleep();
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");
		// The 100 ms sleep blocks the main thread before the activity is torn down.
		isExit = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Builds buttons from the RFList and selects the stored index, clamped to length minus 1. In
	 * relay mode it selects 0, shows the settings button and builds only the first button; if the
	 * list is empty it creates entry "A". Otherwise it tops the list up to four entries: with two
	 * entries stored it adds "C" and "D". With an empty list the clamp gives -1, so no button is
	 * checked.
	 */
	private void initButton(JSONObject json) {
		current_select_ctrl = 0;
		try {
			JSONArray tx433devSet = json.getJSONArray("RFList");
			current_select_ctrl = DataBase.getDeviceValueInt(this, this.vDevice.device.strcid, "tx433-selected");
			if (current_select_ctrl >= tx433devSet.length())
				current_select_ctrl = tx433devSet.length() - 1;
			if (isDelayKey == true) {
				current_select_ctrl = 0;
				findViewById(R.id.imageButtonClick).setVisibility(View.VISIBLE);
			} else findViewById(R.id.imageButtonClick).setVisibility(View.INVISIBLE);
			SegmentedGroup radioGroup = (SegmentedGroup) findViewById(R.id.segmented5);
			for (int i = 0; i < tx433devSet.length(); i++) {
			    String name = tx433devSet.getJSONObject(i).getString("name");
				addButton(radioGroup	, name);
				radioGroup.setOnCheckedChangeListener(this);
				if ( i == current_select_ctrl) {
					// setChecked fires onCheckedChanged, which sets current_select_ctrl again from
					// the checked button.
					radioButtonList.get(current_select_ctrl).setChecked(true);
				}
				if (isDelayKey == true) break;
			}	
			if (isDelayKey == true) {
				// The entry name comes from the index as a letter: index 0 gives "A", index 3
				// gives "D". Each added entry sends its own rfSaveInfo.
				for (int i = tx433devSet.length(); i < 1; i++)  addTX433Obj(String.format("%c", (i + 'A'))); //    create button
			}
			else {
				for (int i = tx433devSet.length(); i < 4; i++)  addTX433Obj(String.format("%c", (i + 'A'))); //    create button			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every button and keeps the index of the checked one, since checkedId is a view id and
	 * not an RFList index.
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

	/**
	 * A touch that moves less than 5 px on both axes counts as a tap and toggles the full-screen
	 * button. A longer drag sends a motor command on the axis that moved more; a tie goes to "UD".
	 * The sign of the offset carries the direction.
	 */
	public boolean touchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isMoveing = false;
				prev_x = (int) event.getX();
				prev_y = (int) event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int offset_x = (int) event.getX() - prev_x;
				int offset_y = (int) event.getY() - prev_y;
				if (Math.abs(offset_x) < 5 && Math.abs(offset_y) < 5) {
					isMoveing = false;
				}
				if (!isMoveing) {
					if (findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE)
						findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
					else findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
				}
				if (isMoveing) {
					isMoveing = false;
					JSONObject json = new JSONObject();
					try {
						float angle = ((float) videoHeight * (float) 43) / (float) videoWidth;
						if (Math.abs(offset_x) > Math.abs(offset_y)) {
							// Horizontal example: a 200 px drag with videoWidth 1080 gives
							// 200/1080*43/358, about 0.0222.
							float angleStep = ((float) offset_x / (videoWidth)) * (float) 43 / (float) 358;
							json = VLinkCommand.deviceMotorCtrl("RL", angleStep, 0);
							clientRender.sendJson(json);
						} else {
							// Vertical example: with a 1080x607 view, angle = 607*43/1080, about
							// 24.17, and a 100 px drag gives 100/607*24.17/80, about 0.0498.
							float angleStep = ((float) offset_y / videoHeight) * angle / 80;
							json = VLinkCommand.deviceMotorCtrl("UD", angleStep, 0);
							clientRender.sendJson(json);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				isMoveing = true;
				break;
		}
		return true;
	}

	/**
	 * Set by the name dialog and consumed by message 2, which adds the entry on the handler.
	 */
	String tx433Name;

	public void addTX433Context() {
		try {
			tx433Name = null;
			final EditText et = new EditText(this);
			et.setMaxLines(1);
			et.setSingleLine();
			new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
					.setIcon(android.R.drawable.ic_input_add).setView(et).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = et.getText().toString();
							// An empty name only shows a toast and adds nothing.
							if (name.equals("")) {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + name, Toast.LENGTH_LONG);
								toast.show();
							} else {
								tx433Name = et.getText().toString();
								if (tx433Name != null) {
									// Names of 33 characters or more are cut to their first 30
									// characters; a name of exactly 32 is kept whole.
									if (tx433Name.length() > 32) tx433Name = tx433Name.substring(0, 30);
									handler.sendEmptyMessage(2);
								}
							}
						}
					}).setNegativeButton(getString(R.string.str_cancle), null).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Remaining MSG_GET_RFCONFIG polls; 0 stops the loop.
	 */
	private int get_rf_config_cnt;
	/**
	 * 0 polls for switch status, 1 polls for the RF list; a UartComm reply sets it to 1.
	 */
	private int get_step;
	/**
	 * Index into both RFList and radioButtonList, saved per device as "tx433-selected".
	 */
	private int current_select_ctrl;

	/**
	 * Sends nothing until the config has loaded or when the index is past the end of RFList. The
	 * command carries the code built by gen433code, plus the given status and the entry's
	 * unmodified txcode.
	 */
	private void send433(int key, String status) {	
		if (tx433Json == null) return;
		try {
			if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl) return;		
			int tx433device = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");
			JSONObject json = (VLinkCommand.rfSend(gen433code(tx433device, key)));
			json.put("Status",status);
			json.put("rawcode",tx433device);
			clientRender.sendJson(VLinkClient.TAGID_JSON, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	/**
	 * Key values that gen433code shifts into bits 8 to 11 of the transmitted code, so DOOR_UP adds
	 * 0x400.
	 */
	public static final int DOOR_UP = 0x04;
	public static final int DOOR_DOWN = 0x01;
	public static final int DOOR_STOP = 0x02;
	public static final int DOOR_LOCK = 0x08;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.imageButtonRotate:
				// Only 0 and 180 are ever used; the value is saved in onPause.
				if (rotate == 0) rotate = 180;
				else rotate = 0;
				videoView.setRotate(rotate);
				break;
			case R.id.imageButtonExit:
				// The last frame is saved as face.jpg in the device's photo folder before the
				// activity closes.
				videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/face.jpg");
				finish();
				break;
			case R.id.imageButtonPhoto: {
				Calendar c = Calendar.getInstance();
				// One is added to MONTH because Calendar months start at zero.
				String time = String.format("%04d%02d%02d-%02d%02d%02d.jpg", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + time);
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = {0, 50}; // OFF ON OFF ON...
				// No initial delay, 50 ms of vibration, and -1 for no repeat.
				vibrator.vibrate(pattern, -1);
				break;
			}
			case R.id.imageButtonRecord:
				// The selected state tracks whether recording is on. Starting asks for stream mode
				// (2, 1) before opening the .avi file, and a failed open puts the icon and state
				// back.
				if (view.isSelected() == true) {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
					view.setSelected(false);
					videoView.fileRecorderClose();
				} else {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
					view.setSelected(true);
					try {
						clientRender.startVideoStream(2, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Calendar c = Calendar.getInstance();
					String time = String.format("%04d%02d%02d-%02d%02d%02d.avi", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					if (videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + time) == false) {
						btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
						view.setSelected(false);
					}
				}
				break;
			case R.id.imageButtonMic:
				if (view.isSelected() == true) {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
					view.setSelected(false);
					vLinkVoip.microphoneEnable(0);
				} else {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
					view.setSelected(true);
					vLinkVoip.microphoneEnable(1);
				}
				break;
			case R.id.imageButtonPlayback:
				if (view.isSelected() == true) {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
					view.setSelected(false);
					vLinkVoip.speakEnable(0);
				} else {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
					view.setSelected(true);
					vLinkVoip.speakEnable(1);
				}
				break;
			case R.id.doorpanel_ctrl:
				if (tx433Json == null) break;
				String status = "On";
				int delay;
				try {
					// optInt gives 0 when "SwitchDelay" is missing. An index past the list makes
					// getJSONObject throw, so the press sends nothing.
					delay = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).optInt("SwitchDelay");
				} catch (JSONException e) { 
					e.printStackTrace();
					break;
				}
				// "Off" is sent only in relay mode, when there is no switch delay and the button
				// is already latched, so that mode acts as an on/off toggle.
				if (isDelayKey) {
					if (delay == 0 && view.isSelected()) {
						status = "Off";
					}
				}
				// The selected entry picks the key: 0 up, 1 stop, 2 down, 3 lock. An index above 3
				// sends nothing.
				switch(current_select_ctrl) {
				case 0: send433(DOOR_UP,status);break;
				case 1: send433(DOOR_STOP,status);break;
				case 2: send433(DOOR_DOWN,status);break;
				case 3: send433(DOOR_LOCK,status);break;
				}	
				// Outside relay mode the button is highlighted for 200 ms. In relay mode a zero
				// delay latches it; a positive delay highlights it for that many milliseconds.
				if (!isDelayKey) {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_sel_linkcraft));
					view.setSelected(true);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {	
							ImageButton btn = (ImageButton) findViewById(R.id.doorpanel_ctrl);
							btn.setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_linkcraft));
							btn.setSelected(false);
						}
					}, 200);					
				} else {
					if (delay == 0) {
						if (view.isSelected() ) {
							((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_linkcraft));
							view.setSelected(false);
						}
						else {
							((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_sel_linkcraft));
							view.setSelected(true);
						}				
					} else {
						((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_sel_linkcraft));
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {	
								ImageButton btn = (ImageButton) findViewById(R.id.doorpanel_ctrl);
								btn.setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_linkcraft));
								btn.setSelected(false);
							}
						}, delay);					
					}
				}
				break;	
				
			case R.id.doorpanel_stop:
				send433(DOOR_STOP,"");
				break;
				
			case R.id.doorpanel_up:
				send433(DOOR_UP,"");
				break;

			case R.id.doorpanel_lock:
				send433(DOOR_LOCK,"");
				break;

			case R.id.doorpanel_dn:
				send433(DOOR_DOWN,"");
				break;

			case R.id.imageButtonAdd:
				break;

			case R.id.imageButtonDel:
				break;

			case R.id.imageButtonClick:
				if (tx433Json == null) break;
				try {
					// Opens the switch settings screen for the selected entry only when the list
					// has entries, passing the device and the index, which also serves as the
					// request code.
					if (tx433Json.getJSONArray("RFList").length() > 0) {
						final Intent intentSet = new Intent(VRealViewLinkCraftTX433.this, LinkCraftSwitchSeting.class);
						VLinkParam.pushParam(intentSet, vDevice);
						intentSet.putExtra("index", current_select_ctrl);
						startActivityForResult(intentSet, current_select_ctrl);
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				}
				break;

			case R.id.imageButtonFullScreen:
				if (fullScreen == false) {
					fullScreen = true;
					findViewById(R.id.toolbarTop).setVisibility(View.GONE);
					// Full screen hides the toolbar, forces landscape and asks for stream mode (0,
					// 1); leaving it restores portrait and mode (2, 1). MSG_TICKS uses the same
					// two modes when it restarts the stream.
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					try {
						clientRender.startVideoStream(0, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					fullScreen = false;
					findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					try {
						clientRender.startVideoStream(2, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				videoView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
				break;
		}
	}

	/**
	 * Needs tx433Json already loaded. It appends an entry with a random txcode, adds its button
	 * and sends the whole config with rfSaveInfo.
	 */
	void addTX433Obj(String name) {
		try {
			JSONObject obj = new JSONObject();		
			JSONArray tx433devSet = tx433Json.getJSONArray("RFList");
			// Masking to 31 bits keeps the code non-negative and within int range, so send433 can
			// read it back with getInt.
			long  txc =  (new Random().nextLong() & 0x7fffffff);    
			obj.put("name",name);
			obj.put("txcode",txc);
			tx433devSet.put(obj);	
			tx433Json.put("RFList", tx433devSet);
			SegmentedGroup radioGroup = (SegmentedGroup) findViewById(R.id.segmented5);
			addButton(radioGroup, name);
			radioGroup.setOnCheckedChangeListener(this);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Countdown for the MSG_TICKS watchdog; MSG_ONDRAW resets it to 10.
	 */
	private int vframes = 10;
	/**
	 * Clears the low 12 bits of txcode and puts key into bits 8 and up. Example: txcode 0x12345678
	 * with DOOR_UP (4) gives 0x12345000 | 0x400 = 0x12345400.
	 */
	public  int gen433code(int txcode,int key) { 
		return (txcode&(~0xfff))|(key<<8);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	void messageProcess(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
			// Adds the entry named in the dialog. If it is now the only button, it is checked and
			// selected.
			case 2:
				if (tx433Name != null) {
					SegmentedGroup radioGroup = (SegmentedGroup) findViewById(R.id.segmented5);
					addTX433Obj(tx433Name);
					if (radioGroup.getChildCount() < 2) {
						radioButtonList.get(0).setChecked(true);
						current_select_ctrl = 0;
					}
				}
				break;

			case VLinkClientRender.MSG_FRAME_RECVED: // json frames received
				// Drains every queued JSON frame in one pass. Each frame is freed after it is
				// handled, even when parsing throws JSONException.
				while (true) {
					VLinkFrameBuffer.Frame jsonBuffer = jsonFrame.get();
					if (jsonBuffer == null) break;					
					try {
						JSONObject json = new JSONObject(new String(jsonBuffer.buffer, 0, jsonBuffer.size));
						Log.e("JSON", json.toString());
						// A UartComm reply may switch on relay mode and show the switch status. It
						// then moves polling to the RF read, restarting the count at 5, and sends
						// one read at once.
						if (!json.isNull("REQ") && json.getString("REQ").equals("UartComm")) 
						{
							if (!json.isNull("Data")) {
								JSONObject jdata = json.getJSONObject("Data");
								// A missing "DevType" throws here, which skips the rest of this
								// frame, including the switch to RF polling.
								boolean isRelay = jdata.getString("DevType").equals("Relay");
								if ( isRelay == true) {
									if ( isDelayKey == false ) {
										isDelayKey = true;
										if (!jdata.isNull("SwitchDelay")) {
											int delay = jdata.getInt("SwitchDelay");
											// On the first relay reply, a positive SwitchDelay
											// shows the button pressed for that many milliseconds.
											if ( delay > 0 ) {											
												ImageButton btn = (ImageButton) findViewById(R.id.doorpanel_ctrl);
												btn.setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_sel_linkcraft));
												btn.setSelected(true);
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {	
														ImageButton btn = (ImageButton) findViewById(R.id.doorpanel_ctrl);
														btn.setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_linkcraft));
														btn.setSelected(false);
													}
												}, delay);		
											}
										}
									}
								}
								if (isDelayKey == true &&!jdata.isNull("Status")) {										
									// "On" shows the button pressed. Other status values leave it
									// as it is.
									if (jdata.getString("Status").equals("On")) {
										ImageButton btn = (ImageButton) findViewById(R.id.doorpanel_ctrl);
										btn.setImageDrawable(getResources().getDrawable(R.drawable.ctrl_up_sel_linkcraft));
										btn.setSelected(true);
									}
								}
							}
							get_rf_config_cnt = 5;
							get_step=1;
							clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());
						} 
						else
						{
							// Only the first RFRead reply after onResume is used. A missing "data"
							// gives an empty object and a missing "RFList" an empty array, so
							// initButton then creates the default entries. Setting the count to 0
							// ends polling.
							if (tx433Json == null) {
								if (json.getString("RES").equals("RFRead")) {
										if (json.isNull("data")) tx433Json = new JSONObject();        	
										else tx433Json = json.getJSONObject("data");
										if (tx433Json.isNull("RFList")) {
											JSONArray tx433devSet = new JSONArray();
											tx433Json.put("RFList", tx433devSet);
										}
										initButton(tx433Json);
										get_rf_config_cnt = 0;	
								}
							}		
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsonFrame.free();
				}
				break;
			
			case VLinkVideo2DView.MSG_ONDRAW:
				// A drawn frame resets the stream watchdog and makes the view visible.
				vframes = 10;
				videoView.setShowEnable(true);
				break;

			case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
				// The view reports the video size in arg1 and arg2.
				adjVideoViewFrame(msg.arg1, msg.arg2);
				break;

			case VLinkClient.MSG_DISCONNECTED:
				// Closing on disconnect leads to onPause, which tears down the render and wake
				// lock.
				finish();
				break;

			// MSG_GET_RFCONFIG repeats every 2000 ms while get_rf_config_cnt is
			// above zero, which allows at most 5 tries after varinit. While get_step is 0 it asks
			// for switch status. Once a UartComm reply sets get_step to 1, it asks for the RF list
			// instead.
			case MSG_GET_RFCONFIG:
				if (get_rf_config_cnt > 0) {
					try {
						if (get_step == 0)  {
							if (clientRender.sendJson(VLinkClient.TAGID_JSON,VLinkCommand.rfGetSwitchStatus()) > 0 ) {
								Log.e("JSON", "rfGetSwitchStatus");
							} 
						}
						else clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());
						// Example: with a count of 5, requests go out at about 0, 2, 4, 6 and 8 s;
						// the message after that finds 0 and does not repost. Resetting the count
						// to 5 extends a running loop but does not restart one that has stopped.
						if ( get_rf_config_cnt > 0 ) get_rf_config_cnt--;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {	
								handler.sendEmptyMessage(MSG_GET_RFCONFIG);
							}
						}, 2000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// MSG_TICKS repeats every 200 ms. Message MSG_ONDRAW resets vframes to 10.
			// If it stops arriving for about 11 ticks (roughly 2.2 s), the stream is restarted in
			// the mode that matches fullScreen.
			case MSG_TICKS:
				if (vframes > 0 ) vframes--;
				else { 
					Log.e("xxx:"+this, ""+vframes);
					vframes = 10;
					try {
						if (fullScreen) clientRender.startVideoStream(0, 1);
						else			clientRender.startVideoStream(2, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reposts without condition; only removeCallbacksAndMessages in onPause stops this
				// loop.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {	
						handler.sendEmptyMessage(MSG_TICKS);
					}
				}, 200);
				break;	
				
		}
	}

	/**
	 * Adjust video view frame
	 * 
	 * @param videoWidth
	 * @param videoHeight
	 */
	private void adjVideoViewFrame(int videoWidth, int videoHeight) {
		// A width below 1 leaves the layout unchanged, which also keeps the scale below from
		// dividing by zero.
		if (videoWidth < 1) return;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width;
		int height;
		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		if (fullScreen == true) {
			// Full screen always uses the larger screen side as the width, whatever the current
			// orientation.
			if (dm.widthPixels > dm.heightPixels) {
				width = dm.widthPixels;
				height = dm.heightPixels;
			} else {
				width = dm.heightPixels;
				height = dm.widthPixels;
			}
		} else {
			float f = 1;
			// Outside full screen the aspect ratio is kept: fit the height in landscape and the
			// width in portrait. Example: 1280x720 on a 1080 px wide portrait screen gives f =
			// 0.84375 and a 1080x607 frame.
			if (dm.widthPixels > dm.heightPixels) {
				// height
				f = (float) dm.heightPixels / (float) videoHeight;
			} else {
				f = (float) dm.widthPixels / (float) videoWidth;
			}
			width = (int) ((float) videoWidth * f);
			height = (int) ((float) videoHeight * f);
		}
		// These parameters shadow the fields of the same name, so the result is stored explicitly
		// through this; touchEvent uses the stored size.
		this.videoWidth = width;
		this.videoHeight = height;
		lp.width = width;
		lp.height = height;
		layoutVideoView.setLayoutParams(lp);
	}

	
	private static final String TAG = "Video";
}
