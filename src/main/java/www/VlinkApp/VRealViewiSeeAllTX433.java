/*
 * Shows a device's live video and drives its stored 433 MHz remote entries from one screen.
 * onCreate builds the layout, wires a VLinkClientRender to the device's client, and starts a
 * once-per-second RF config poll through the handler. The first RFRead reply fills tx433Json and
 * creates one radio button per RFList entry. From then on, adds, deletes and key presses edit that
 * JSON and send it back to the device. The handler also carries the video view's draw and size
 * messages, and drags on the picture are turned into motor commands.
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

public class VRealViewiSeeAllTX433 extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private VLinkFrameBuffer vFrame;
	private VLinkVideo2DView videoView;
	private VLinkClientRender clientRender;
	private VLinkClient vClient;

	private LinearLayout videoLayout;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
	/**
	 * Receives frames tagged TAGID_JSON; messageProcess drains it on each MSG_FRAME_RECVED and
	 * frees every frame it reads.
	 */
	private VLinkFrameBuffer jsonFrame;
	private PowerManager.WakeLock wakeLock;

	/**
	 * For entry ids 0 to 3, onekeySend433 builds 1 << id, which equals these four values in order.
	 */
	public static final int DOOR_DOWN = 1;
	public static final int DOOR_STOP = 2;
	public static final int DOOR_UP = 4;
	public static final int DOOR_LOCK = 8;
	private VLinkVoip vLinkVoip;
	/**
	 * Set by adjVideoViewFrame to the on-screen pixel size of the video layout, so drag distances
	 * in touchEvent are scaled against what the user sees.
	 */
	private int videoHeight;
	private int videoWidth;
	private int prev_x;
	private int prev_y;
	private VDevice vDevice;
	private Handler handler;
	private PowerManager powerManager;
	/**
	 * Number of RF config requests still to send; varinit sets it to 8, each poll tick lowers it
	 * by one, and an RFRead reply sets it to 0 to end the poll.
	 */
	private int get_rf_config_cnt;
	private final int MSG_GET_RFCONFIG = 12;
	RelativeLayout layoutVideoView;
	/**
	 * Either 0 or 180; it is loaded from and saved to the DataBase per device id.
	 */
	private int rotate = 0;

	/**
	 * Holds the buttons in the same order as tx433Json's RFList, so a button's position is used as
	 * the RFList index.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	/**
	 * Index into RFList and radioButtonList of the entry that key presses and deletes act on.
	 */
	private int current_select_ctrl;
	private boolean isMoveing = false;
	private boolean isExit = false;
	/**
	 * Stays null until the first RFRead reply arrives, and the add, delete and send paths do
	 * nothing while it is null.
	 */
	private JSONObject tx433Json = null;
	private boolean fullScreen = false;

	private void uiInit() {
		// requestWindowFeature only takes effect before content is set, which is why this runs
		// ahead of setContentView.
		hideStatusBar();

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		this.setContentView(R.layout.real_view_iseeall_tx433);

		videoLayout = (LinearLayout) this.findViewById(R.id.videoview_tool_layout);

		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

		findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButton433).setOnClickListener(this);
		findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		// The full-screen button starts hidden, and a tap on the video toggles it in touchEvent.
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

		this.findViewById(R.id.imageButtonPhoto).setOnClickListener(this);

		this.findViewById(R.id.imageButtonRecord).setOnClickListener(this);

		labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化ui ，设置界面
		uiInit();
		// 初始化client
		clientInit();
		// uiInit must run before clientInit, because clientInit puts the video view into
		// layoutVideoView found there. varinit must set the poll counter to 8 before the first
		// MSG_GET_RFCONFIG below.
		varinit();

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchEvent(event);
				return true;
			}
		});

		// Runs only after clientInit, because videoView does not exist before it.
		rotate = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);

		// Starts the RF config poll; each tick schedules the next one in messageProcess.
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
	}

	private void clientDestroy() {
		try {
			// Sends a stream request with argument 0 before the view, client handler, voice link
			// and render are taken down in that order.
			clientRender.startVideoStream(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		videoView.setShowEnable(false);
		vClient.unRegisterEventHandle(handler);
		vLinkVoip.destroy();
		clientRender.destroy();
	}

	void varinit() {
		isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		get_rf_config_cnt = 8;
	}

	/**
	 * Takes the VDevice passed through the intent and uses its client. It then builds a handler
	 * that forwards every message to messageProcess, so client, render and view events all reach
	 * the UI thread through one switch.
	 */
	void clientInit() {
		// 设备传进来
		vDevice = (VDevice) VLinkParam.popParam(this.getIntent());
		vClient = vDevice.vLinkClient;
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 创建一个handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};

		// 创建一个client render 使用client 与 handler
		clientRender = new VLinkClientRender(vClient, handler);

		// The JSON buffer is tagged with the same byte, TAGID_JSON, that every sendJson call for RF
		// uses.
		vFrame = new VLinkFrameBuffer(1024, new byte[] { 0x0E, 0x0F, 0x10 });

		// 创建json的frame
		jsonFrame = new VLinkFrameBuffer(8, new byte[] { VLinkClient.TAGID_JSON });

		// 添加到clientRender中
		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);

		// 创建一个VLinkVideo2DView
		videoView = new VLinkVideo2DView(this, handler, vFrame, metrics.widthPixels, metrics.heightPixels);

		// 创建一个VLinkVoip
		vLinkVoip = new VLinkVoip(this, clientRender);

		// 这个client注册这个handler
		vClient.registerEventHandle(handler);
		// The handler is registered first, so the event fired here reaches it.
		vClient.triggerEvent(handler);

		// Index 0 puts the video view first among layoutVideoView's children, so later children
		// such as buttons are drawn over it.
		layoutVideoView.addView(videoView, 0);
		// 设置video view到屏幕中
		RelativeLayout.LayoutParams videoViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		videoViewParam.setMargins(0, 0, 0, 0);
		videoView.setLayoutParams(videoViewParam);

		// Starts the layout at a 1280x720 shape until the view reports its real size with
		// MSG_VIEW_SIZE_CHANGE.
		videoHeight = 720;
		videoWidth = 1280;
		adjVideoViewFrame(videoWidth, videoHeight);
	}

	private void releaseSleep() {
		wakeLock.release();
	}

	/**
	 * Makes a new wake lock on each onResume, and onPause releases it, so acquire and release stay
	 * paired.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen and backlight on while the view is in front.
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

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Passes the new screen size on after a rotation, such as the one the full-screen button
		// requests.
		videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	protected void onDestroy() {
		isExit = true;
		// This drops the pending poll and button-reset messages, so none of them reach the render
		// after clientDestroy has torn it down.
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Appends the button both to radioButtonList and to the group, so the two keep the same order.
	 */
	private void addButton(SegmentedGroup segmentedGroup, String title) {
		// 创建rdnbtn
		RadioButton rdbtn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
		// 添加进列表
		radioButtonList.add(rdbtn);
		// 设置名字
		rdbtn.setText(title);
		// 添加到view
		segmentedGroup.addView(rdbtn);
		segmentedGroup.updateBackground();
	}

	/**
	 * Does nothing for an empty group, an empty list or an index past the end. Otherwise it
	 * removes the button, removes the matching RFList entry and sends the whole updated config to
	 * the device.
	 */
	private void removeButton(int position) {
		SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);

		if (segmentedGroup.getChildCount() < 1) {
			return;
		}

		if (radioButtonList.size() < 1) {
			return;
		}

		if (position >= radioButtonList.size()) {
			return;
		}

		segmentedGroup.removeView(radioButtonList.get(position));
		radioButtonList.remove(position);

		try {
			tx433Json.getJSONArray("RFList").remove(position);
			// The device gets the full tx433Json, not only the removed entry.
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if (segmentedGroup.getChildCount() < 1) {
			return;
		}

		// After a removal the group redraws its segments, and the new last button gets zero-margin
		// wrap-content layout params.
		segmentedGroup.updateBackground();
		RadioGroup.LayoutParams rdLayoutParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		rdLayoutParam.setMargins(0, 0, 0, 0);
		segmentedGroup.getChildAt(segmentedGroup.getChildCount() - 1).setLayoutParams(rdLayoutParam);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while the view is in front; onPause releases it.
		CloseSleep();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseSleep();
		// Saving here means the rotation and selected entry come back on the next visit: onCreate
		// reads rotate and initButton reads tx433-selected.
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
	}

	/**
	 * Builds one button per RFList entry and checks the saved selection. If the saved index is
	 * past the end it is pulled back, and with an empty list it becomes -1, so nothing is checked.
	 */
	private void initButton(JSONObject readConfig) {
		current_select_ctrl = 0;
		try {
			JSONArray rfList = readConfig.getJSONArray("RFList");

			current_select_ctrl = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "tx433-selected");
			// A saved index past the last entry is pulled back to the last entry.
			if (current_select_ctrl >= rfList.length()) {
				current_select_ctrl = rfList.length() - 1;
			}

			SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);
			for (int i = 0; i < rfList.length(); i++) {
				JSONObject rfObj = null;
				rfObj = rfList.getJSONObject(i);

				addButton(segmentedGroup, rfObj.getString("name"));

				segmentedGroup.setOnCheckedChangeListener(this);

				if (i == current_select_ctrl) {
					// The listener is already set, so checking the button also runs
					// onCheckedChanged, which sets current_select_ctrl again from the checked
					// button.
					radioButtonList.get(current_select_ctrl).setChecked(true);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int rdBtn;
		rdBtn = group.getChildCount();
		// Finds the selection by scanning for the checked button, not from checkedId, so the
		// result is a list position that matches RFList.
		for (int i = 0; i < radioButtonList.size(); i++) {

			if (radioButtonList.get(i).isChecked()) {
				current_select_ctrl = i;
			}
		}
	}

	/**
	 * Tells a tap from a drag. ACTION_MOVE marks a drag, but a release within 5 pixels of the
	 * press on both axes still counts as a tap. A tap toggles the full-screen button, and a drag
	 * sends a motor command along its larger axis.
	 */
	public boolean touchEvent(MotionEvent mv) {
		int x, y;

		switch (mv.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			prev_x = (int) mv.getX();
			prev_y = (int) mv.getY();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			x = (int) mv.getX() - prev_x;
			y = (int) mv.getY() - prev_y;

			if ((Math.abs(x) < 5) && (Math.abs(y) < 5)) {
				isMoveing = false;
			}

			if (!isMoveing) {
				if (this.findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE) {
					this.findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
				} else {
					this.findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
				}
			}

			if (isMoveing) {
				isMoveing = false;
				JSONObject pos = new JSONObject();
				float fR = 0;

				try {
					// Example on a 1080x607 layout: a 200-pixel horizontal drag gives fR =
					// 200/1080 * 43/358, about 0.0222, sent as "RL". A vertical drag gives "UD"
					// scaled by y/videoHeight times this value over 80.
					float video = videoHeight * 43.0F / videoWidth;

					if (Math.abs(x) > Math.abs(y)) {
						fR = (float) ((double) x / videoWidth) * 43.0F / 358.0F;
						pos = VLinkCommand.deviceMotorCtrl("RL", fR, 0);
					} else {
						fR = (float) ((double) y / videoHeight) * video / 80.0F;
						pos = VLinkCommand.deviceMotorCtrl("UD", fR, 0);
					}

					clientRender.sendJson(pos);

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
	 * Asks for a name and stores it in tx433Name, then posts message 2. The entry itself is added
	 * later in messageProcess on the handler.
	 */
	public void addTX433Context() {
		final EditText editText;
		try {
			tx433Name = null;
			editText = new EditText(this);
			editText.setMaxLines(1);
			editText.setSingleLine();
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
					.setIcon(android.R.drawable.ic_input_add).setView(editText)
					.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String str = null;

							str = editText.getText().toString();
							// An empty name only shows a toast, and no message is posted.
							if (str.equals("")) {
								Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + str, Toast.LENGTH_LONG).show();
							} else {
								tx433Name = editText.getText().toString();
								int length;
								if (tx433Name != null) {
									length = tx433Name.length();
								} else {
									return;
								}

								// Names longer than 32 characters are cut to their first 30; for
								// example a 40-character name keeps 30, and a 32-character name is
								// kept whole.
								if (length > 32) {
									length = 30;
									tx433Name = tx433Name.substring(0, length);
								}

								handler.sendEmptyMessage(2);
							}
						}
					}).setNegativeButton(getString(R.string.str_cancle), null);
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Carries the entered name from the dialog to case 2 of messageProcess.
	 */
	String tx433Name;

	// 发送
	private void send433(int cmd) {
		// Looks up the selected entry's txcode and sends it with cmd placed in bits 8 to 11 by
		// gen433code. It returns early when no config has been read or the index is past the end.
		int code;

		if (tx433Json == null) {
			return;
		}

		try {
			if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl) {
				return;
			}

			code = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");

			code = gen433code(code, cmd);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(code));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onekeySend433(int index) {
		int code;
		int flag;

		if (tx433Json == null) {
			return;
		}

		try {
			if (tx433Json.getJSONArray("RFList").length() <= index) {
				return;
			}

			code = tx433Json.getJSONArray("RFList").getJSONObject(index).getInt("txcode");
			// The code's last decimal digit is the entry id that addTX433Obj set. For example,
			// txcode 123456782 gives id 2 and flag 1 << 2 = 4.
			flag = code % 10;
			flag = 1 << flag;
			code = gen433code(code, flag);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(code));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		boolean bSelected = false;

		switch (v.getId()) {
		case R.id.imageButtonPhoto:
			Calendar now = Calendar.getInstance();
			// Calendar months start at 0, hence the + 1. The name looks like 20240105-093007.jpg,
			// in the camera photo folder for this device.
			String tm = String.format("%04d%02d%02d-%02d%02d%02d.jpg", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

			videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + tm);
			Vibrator vb = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern {0, 50} means no delay, then a 50 ms vibration, and -1 means it does not
			// repeat.
			vb.vibrate(new long[] { 0, 50 }, -1);
			break;
		case R.id.imageButtonRecord:
			bSelected = v.isSelected();
			if (bSelected) {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
				v.setSelected(false);
				videoView.fileRecorderClose();

			} else {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
				v.setSelected(true);

				try {
					// Sends this stream request before the recorder starts, then names the file in
					// the same timestamp form with .avi.
					clientRender.startVideoStream(2, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Calendar now2 = Calendar.getInstance();
				String tm2 = String.format("%04d%02d%02d-%02d%02d%02d.avi", now2.get(Calendar.YEAR), now2.get(Calendar.MONTH) + 1, now2.get(Calendar.DATE),
						now2.get(Calendar.HOUR_OF_DAY), now2.get(Calendar.MINUTE), now2.get(Calendar.SECOND));
				videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + tm2);

			}
			break;

		case R.id.imageButtonRotate:
			// Switches between 0 and 180 only; onPause saves the value for this device.
			if (rotate == 0) {
				rotate = 180;
			} else {
				rotate = 0;
			}
			videoView.setRotate(rotate);
			break;
		case R.id.imageButtonMic:
			bSelected = v.isSelected();
			if (bSelected) {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
				v.setSelected(false);
				vLinkVoip.microphoneEnable(0);
			} else {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));
				v.setSelected(true);
				vLinkVoip.microphoneEnable(1);
			}
			break;
		case R.id.imageButtonPlayback:
			bSelected = v.isSelected();
			if (bSelected) {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
				v.setSelected(false);
				vLinkVoip.speakEnable(0);
			} else {
				((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
				v.setSelected(true);
				vLinkVoip.speakEnable(1);
			}
			break;

		case R.id.imageButtonFullScreen:
			if (fullScreen == false) {
				fullScreen = true;
				findViewById(R.id.toolbarTop).setVisibility(View.GONE);
				// Going full screen hides the top toolbar, asks for landscape and sends stream
				// request (0, 1); leaving it restores the toolbar, portrait and (2, 1).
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

			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
			break;
		case R.id.imageButton433:
			v.setBackground(getResources().getDrawable(R.drawable.iseeall_press));
			// The pressed background is restored after 300 ms by a task on the handler, which
			// onDestroy clears.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.imageButton433).setBackground(getResources().getDrawable(R.drawable.iseeall_normal));
				}
			}, 300);

			onekeySend433(current_select_ctrl);
			break;
		case R.id.imageButtonAdd:

			if (tx433Json == null) {
				break;
			}

			try {
				// A new entry is offered only while RFList has fewer than 4 entries, which keeps
				// one of the ids 0 to 3 free for it.
				if (tx433Json.getJSONArray("RFList").length() < 4) {
					addTX433Context();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.imageButtonExit:
			finish();
			break;
		case R.id.imageButtonDel: {
			String name = "";

			if (tx433Json == null) {
				break;
			}

			if (radioButtonList.size() < 1) {
				break;
			}

			// Deletion goes ahead only when CheckTX433Delete.isDelete returns true for the
			// selected index.
			if (!CheckTX433Delete.isDelete(current_select_ctrl)) {
				break;
			}

			try {
				if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl) {
					break;
				}

				name = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure)).setMessage(name).setCancelable(false)
					.setPositiveButton(getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// After the removal the selection goes back to index 0, and the first
							// remaining button is checked if there is one.
							removeButton(current_select_ctrl);
							current_select_ctrl = 0;
							if (radioButtonList.size() > 0) {
								radioButtonList.get(0).setChecked(true);
							}
						}
					}).setNegativeButton(getString(R.string.str_cancle), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Gives the new entry a random txcode whose last decimal digit is the lowest id from 0 to 3
	 * not yet used by any existing entry. It appends the entry to RFList and adds a button, then
	 * saves the whole config to the device.
	 */
	void addTX433Obj(String name) {
		int usedId = 0;
		long newCode = 1;
		long txCode = 0;
		try {

			JSONObject obj = new JSONObject();
			JSONArray rfList = null;
			rfList = tx433Json.getJSONArray("RFList");

			if (rfList != null) {
				for (int i = 0; i < rfList.length(); i++) {
					JSONObject rfObj = rfList.getJSONObject(i);
					// Marks ids found in existing codes in a 4-bit mask. A last digit from 4 to 9
					// sets no bit.
					int tempId = rfObj.getInt("txcode") % 10;

					if (tempId == 0) {
						usedId |= 0x1;
					} else if (tempId == 1) {
						usedId |= 0x2;
					} else if (tempId == 2) {
						usedId |= 0x4;
					} else if (tempId == 3) {
						usedId |= 0x8;
					}
				}
			}
			SecureRandom rand = new SecureRandom();
			newCode = rand.nextLong();
			// Keeps the low 31 bits, so the code is non-negative and fits an int, which is how
			// getInt later reads it back.
			newCode = newCode & 0x7fffffff;

			// first id (0..3) not used yet; 4 when all are taken
			int freeId = 0;
			int idBit = 1;
			// Walks the mask from bit 0. For example, usedId 0b0011 (ids 0 and 1 used) stops at
			// freeId 2, and a full mask gives 4.
			while (freeId < 4 && (usedId & idBit) != 0) {
				idBit <<= 1;
				freeId++;
			}

			// last decimal digit of the code carries the id
			newCode = newCode / 10 * 10 + freeId;

			txCode = newCode;
			obj.put("name", name);
			obj.put("txcode", txCode);
			rfList.put(obj);

			// Writes the array back under RFList, and the next line adds a matching button, so
			// RFList and radioButtonList grow by one together.
			tx433Json.put("RFList", rfList);

			SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);
			addButton(segmentedGroup, name);
			segmentedGroup.setOnCheckedChangeListener(this);

			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// keeps the upper bits of the code and puts the key type into bits 8..11
	public int gen433code(int txcode, int type) {
		// & binds tighter than |, so this is (txcode & ~0xfff) | (type << 8). For example,
		// 123456782 with type 4: clearing the low 12 bits gives 123453440, and adding 4 << 8 =
		// 1024 gives 123454464.
		return txcode & ~0xfff | type << 8;
	}

	void messageProcess(Message msg) {
		@SuppressWarnings("unused")
		Bundle args = msg.getData();

		switch (msg.what) {
		case VLinkClient.MSG_DISCONNECTED:
			finish();
			break;
		case VLinkClientRender.MSG_FRAME_RECVED:
			// Drains every queued JSON frame, because one MSG_FRAME_RECVED can stand for several
			// frames.
			while (true) {
				VLinkFrameBuffer.Frame frame = jsonFrame.get();
				if (frame == null) {
					break;
				}

				try {
					// Only a reply while tx433Json is still null is read, so later RFRead replies
					// do not rebuild the buttons.
					if (tx433Json == null) {
						JSONObject js = null;
						js = new JSONObject(new String(frame.buffer, 0, frame.size));
						String strRes = js.getString("RES");

						if (strRes.equals("RFRead")) {

							if (js.isNull("data")) {
								tx433Json = new JSONObject();
							} else {
								tx433Json = js.getJSONObject("data");
							}

							// A missing data or RFList becomes an empty list, so the add path can
							// work on a device with no entries.
							if (tx433Json.isNull("RFList")) {
								JSONArray rfList = new JSONArray();
								tx433Json.put("RFList", rfList);
							}

							initButton(tx433Json);

							// Ends the RF config poll at its next tick.
							get_rf_config_cnt = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs for every frame taken, even when parsing failed, so the 8-slot buffer keeps
				// draining.
				jsonFrame.free();
			}
			break;
		case VLinkVideo2DView.MSG_ONDRAW:
			videoView.setShowEnable(true);
			break;
		case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;
		case 2:
			if (tx433Name != null) {
				SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented5);
				addTX433Obj(tx433Name);
				// Fewer than 2 children after the add means this was the first entry, so it is
				// checked and selected.
				if (segmentedGroup.getChildCount() < 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}
			break;
		case MSG_GET_RFCONFIG:
			if (get_rf_config_cnt > 0) {
				try {
					clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());
					// On the first tick only, with the counter still at 8, the video stream is
					// also requested.
					if (get_rf_config_cnt == 8) {
						clientRender.startVideoStream(2, 1);
					}
					if (get_rf_config_cnt > 0) {
						get_rf_config_cnt--;
					}
					// Schedules the next poll in 1000 ms, so there are at most 8 requests about a
					// second apart unless an RFRead reply sets the counter to 0.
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
	}

	/**
	 * Sizes the video layout to fit the screen and records that size in videoWidth and
	 * videoHeight. A width below 1 is ignored so the division below never uses it.
	 */
	private void adjVideoViewFrame(int width, int height) {
		if (width < 1) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();

		float zoomRate;
		int pixelW = 0;
		int pixelH = 0;

		// In full screen the larger screen side is used as the width whatever the current
		// orientation is.
		if (fullScreen == true) {
			if (metrics.widthPixels > metrics.heightPixels) {
				pixelW = metrics.widthPixels;
				pixelH = metrics.heightPixels;
			} else {
				pixelW = metrics.heightPixels;
				pixelH = metrics.widthPixels;
			}
		} else {
			if (metrics.widthPixels > metrics.heightPixels) {
				zoomRate = (float) metrics.heightPixels / (float) height;
			} else {
				// In portrait the stream is scaled to the screen width. For example, a 1080x1920
				// screen and a 1280x720 stream give zoom 0.84375 and a 1080x607 layout. In
				// landscape the screen height sets the scale instead.
				zoomRate = (float) metrics.widthPixels / (float) width;
			}

			pixelW = (int) (width * zoomRate);
			pixelH = (int) (height * zoomRate);
		}

		videoWidth = pixelW;
		videoHeight = pixelH;

		params.width = pixelW;
		params.height = pixelH;

		layoutVideoView.setLayoutParams(params);
	}
}
