/*
 * Shows a live camera view from a linked device and drives a TX433 remote list stored on that
 * device, sending lock, stop, up and down codes for the selected remote. onCreate builds the
 * layout and wires the client render with one frame buffer for video and one for JSON replies. It
 * then starts a once-a-second RFRead poll on the handler, and the first matching reply fills
 * tx433Json and builds one radio button per RFList entry. radioButtonList, the RFList array and
 * current_select_ctrl share one index, so adding, deleting and sending all look up the same
 * position. Every list edit resends the whole JSON to the device, and the selected index and
 * rotation are saved per device on pause.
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

/**
 * Receives clicks from the toolbar and door-panel buttons wired in uiInit, and checked-state
 * changes from the remote selector group.
 */
public class VRealViewSmartDoorTX433 extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Operation codes for the door panel; gen433code shifts them into bits 8 and up of the
	 * selected remote's code.
	 */
	public final static int DOOR_LOCK = 0x08;
	public final static int DOOR_STOP = 0x02;
	public final static int DOOR_UP = 0x04;
	public final static int DOOR_DOWN = 0x01;
	private boolean isExit = false;
	private VLinkClient vClient;
	private VDevice vDevice;

	private VLinkVoip vLinkVoip;
	RelativeLayout layoutVideoView;
	private VLinkVideo2DView videoView;// 视频窗口

	private Handler handler;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Handler message that sends one RFRead request and, while retries remain, queues itself again
	 * a second later.
	 */
	private final int MSG_GET_RFCONFIG = 12;
	private LinearLayout videoLayout;
	private TextView labelACPowerSts;
	private TextView labelBTPowerSts;
	private TextView labelDoorSts;
	/**
	 * Remaining RFRead attempts; varinit sets it to 8 and a parsed RFRead reply sets it to 0,
	 * which ends the polling.
	 */
	private int get_rf_config_cnt;
	private int rotate = 0;
	// 视频显示参数
	private int prev_x, prev_y;
	/**
	 * Current on-screen size of the video area in pixels, updated by adjVideoViewFrame and used to
	 * scale swipe distances in touchEvent.
	 */
	private int videoWidth, videoHeight;
	/**
	 * Holds one button per RFList entry, in the same order, so list index i names RFList entry i.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	private VLinkFrameBuffer vFrame;
	private VLinkFrameBuffer jsonFrame;
	private boolean isMoveing = false;
	private VLinkClientRender clientRender;
	/**
	 * Stays null until the device answers RFRead, and add, delete and send do nothing until then.
	 * Once set, later RFRead replies are skipped, so local edits are not overwritten.
	 */
	private JSONObject tx433Json = null;
	/**
	 * Index of the selected remote in both radioButtonList and RFList; persisted as
	 * tx433-selected.
	 */
	private int current_select_ctrl;

	private void uiInit() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The layout must be set before clientInit, which inserts the video view into the
		// layoutVideoView found here.
		setContentView(R.layout.real_view_smart_door_tx433);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
		this.findViewById(R.id.imageButtonRotate).setOnClickListener(this);
		this.findViewById(R.id.imageButtonMic).setOnClickListener(this);
		this.findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		this.findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		this.findViewById(R.id.imageButtonDel).setOnClickListener(this);
		this.findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		this.findViewById(R.id.doorpanel_up).setOnClickListener(this);
		this.findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		this.findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		this.findViewById(R.id.imageButtonExit).setOnClickListener(this);
		this.findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		this.findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);

		findViewById(R.id.imageButtonRecord).setOnClickListener(this);

		labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiInit();

		// clientInit creates videoView and the handler, so the touch listener and the first
		// MSG_GET_RFCONFIG below can only follow it.
		clientInit();
		varinit();

		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				touchEvent(event);
				return true;
			}
		});

		// Restores the rotation that onPause saved for this device id.
		rotate = www.glinkwin.com.glink.database.DataBase
				.getDeviceValueInt(this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);

		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
	}

	private void clientDestroy() {
		// Sent before the handler is unregistered and the render destroyed, while the client is
		// still usable.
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

	void varinit() {
		isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		// Allows up to eight RFRead requests, one per second, before giving up.
		get_rf_config_cnt = 8;
	}

	void clientInit() {
		// The VDevice arrives through the intent via VLinkParam, and its client carries the
		// connection used throughout this screen.
		vDevice = (VDevice) VLinkParam.popParam(this.getIntent());
		vClient = vDevice.vLinkClient;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Callbacks from the client, render and video view that are posted to this handler all go
		// to messageProcess.
		handler = new Handler() {
			public void handleMessage(Message msg) { // 处理消息
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};
		clientRender = new VLinkClientRender(vClient, handler);
		// vFrame collects frames with these three tags and feeds the video view; jsonFrame
		// collects JSON-tagged frames, which are read in MSG_FRAME_RECVED. Both are registered
		// with the render here.
		vFrame = new VLinkFrameBuffer(1024, new byte[] { 0x0e, 0x0f, 0x10 });

		jsonFrame = new VLinkFrameBuffer(8, new byte[] { VLinkClient.TAGID_JSON });

		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);

		videoView = new VLinkVideo2DView(this, handler, vFrame, dm.widthPixels,
				dm.heightPixels);
		vLinkVoip = new VLinkVoip(this, clientRender);
		// Registering lets MSG_DISCONNECTED and other client events reach messageProcess.
		vClient.registerEventHandle(handler);
		vClient.triggerEvent(handler);

		layoutVideoView.addView(videoView, 0);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rl.setMargins(0, 0, 0, 0);
		videoView.setLayoutParams(rl);
		// Starts from a 1280 by 720 frame so the area has a 16:9 size before the view reports its
		// real size through MSG_VIEW_SIZE_CHANGE.
		videoHeight = 720;
		videoWidth = 1280;
		adjVideoViewFrame(videoWidth, videoHeight);
	}

	// 关闭睡眠
	private void releaseSleep() {
		wakeLock.release();
	}

	/**
	 * Takes a new full wake lock on each resume; releaseSleep frees it on pause, so the two calls
	 * must stay paired.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Activity.POWER_SERVICE);
		wakeLock = powerManager
				.newWakeLock(PowerManager.FULL_WAKE_LOCK,
						"Bklight Lock");
		wakeLock.acquire();
	}

	/**
	 * Toggles only FLAG_FULLSCREEN, leaving the other window flags as they are, and clears
	 * FLAG_LAYOUT_NO_LIMITS in both modes.
	 */
	private void hideStatusBar(boolean isFullScreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();

		if (isFullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) // 屏幕拉伸
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Passes the new screen size to the video view after a rotation so it can rescale.
		videoView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);

	}

	protected void onDestroy() {
		isExit = true;
		// Dropping queued messages and the delayed RFRead runnable first keeps them from reaching
		// a render that clientDestroy is about to free.
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Inflates a segment button, appends it to both radioButtonList and the group, then redraws
	 * the group's segment backgrounds.
	 */
	private void addButton(SegmentedGroup group, String name) {

		RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(
				R.layout.radio_button_item, null);
		radioButtonList.add(radioButton);
		radioButton.setText(name);
		group.addView(radioButton);

		group.updateBackground();
	}

	/**
	 * Removes entry idx from the UI, the local list and RFList, then saves the shortened list to
	 * the device. An out-of-range idx or an empty group returns with nothing changed.
	 */
	private void removeButton(int idx) {
		SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
		if (group.getChildCount() < 1) {
			return;
		}

		if (radioButtonList.size() < 1) {
			return;
		}

		if (idx >= radioButtonList.size()) {
			return;
		}

		group.removeView(radioButtonList.get(idx));
		radioButtonList.remove(idx);

		try {
			// The full tx433Json goes back with rfSaveInfo, so the device receives the whole
			// remaining list rather than a single deletion.
			tx433Json.getJSONArray("RFList").remove(idx);
			clientRender.sendJson(VLinkClient.TAGID_JSON,
					VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (group.getChildCount() < 1) {
			return;
		}
		group.updateBackground();
		// After the group redraw, resets the last remaining segment to wrap-content with zero
		// margins.
		RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);

		rl.setMargins(0, 0, 0, 0);
		group.getChildAt(group.getChildCount() - 1).setLayoutParams(rl);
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
		// Both values are read back by onCreate and initButton the next time this device is
		// opened.
		www.glinkwin.com.glink.database.DataBase.saveDeviceValue(this,
				vDevice.device.strcid, "rotate", this.rotate);
		www.glinkwin.com.glink.database.DataBase.saveDeviceValue(this,
				vDevice.device.strcid, "tx433-selected", this.current_select_ctrl);
	}

	private void initButton(JSONObject json) {

		// Reads the saved selection and clamps it to the last entry, so a saved 5 with 3 entries
		// gives 2. With an empty RFList it becomes -1, and no button is built or checked.
		current_select_ctrl = 0;
		try {
			JSONArray rfArray = json.getJSONArray("RFList");
			current_select_ctrl = www.glinkwin.com.glink.database.DataBase
					.getDeviceValueInt(this, vDevice.device.strcid,
							"tx433-selected");
			if (current_select_ctrl >= rfArray.length()) {
				current_select_ctrl = rfArray.length() - 1;
			}
			
			SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
			for (int i = 0; i < rfArray.length(); i++) {
				addButton(group, rfArray.getJSONObject(i).getString("name"));
				group.setOnCheckedChangeListener(this);
				// Checking the saved button fires onCheckedChanged, which sets current_select_ctrl
				// to the same index.
				if(i == current_select_ctrl) {
					radioButtonList.get(current_select_ctrl).setChecked(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup gr, int checkedId) {
		gr.getChildCount();
		// Finds the index by scanning for the checked button instead of mapping checkedId; if none
		// is checked, the previous index stays.
		for (int i = 0; i < radioButtonList.size(); i++) {
			if (radioButtonList.get(i).isChecked()) {
				current_select_ctrl = i;
			}
		}
	}

	String tx433Name;

	/**
	 * A tap toggles the full-screen button and a drag sends a motor command, judged by the
	 * distance between the down and up points.
	 */
	public boolean touchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			isMoveing = true;

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int dx = (int) event.getX() - prev_x;
			int dy = (int) event.getY() - prev_y;
			// Moves of under 5 pixels on both axes count as a tap, even if ACTION_MOVE fired.
			if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
				isMoveing = false;
			}
			if (!isMoveing) {
				if (findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE) {
					findViewById(R.id.imageButtonFullScreen).setVisibility(
							View.INVISIBLE);
				} else {
					findViewById(R.id.imageButtonFullScreen).setVisibility(
							View.VISIBLE);
				}
			}

			if (isMoveing) {
				isMoveing = false;
				JSONObject json = new JSONObject();

				try {
					float stepVideoHeight = 43.0f;
					float angle1;
					float angle2 = videoHeight * stepVideoHeight / videoWidth;

					// The larger axis wins. Horizontally the command is dx over videoWidth times
					// 43 over 358, so a 640-pixel drag on a 1280-wide view sends RL about 0.06.
					// Vertically the 43 is first scaled by height over width, giving about 24.19
					// on a 1280 by 720 view, so a 360-pixel drag sends UD 0.5 * 24.19 / 80, about
					// 0.15.
					if (Math.abs(dx) > Math.abs(dy)) {
						angle1 = (float) (dx / (double) videoWidth);
						angle1 = angle1 * stepVideoHeight / 358.0f;
						clientRender
								.sendJson(VLinkCommand.deviceMotorCtrl("RL",
										angle1, 0));

					} else {
						angle2 = (float) (dy / (double) videoHeight) * angle2;
						angle2 = angle2 / 80.0f;
						clientRender
								.sendJson(VLinkCommand.deviceMotorCtrl("UD",
										angle2, 0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Asks for a remote name. A non-empty answer is stored in tx433Name and handled by message 2
	 * on the handler, which builds the entry.
	 */
	public void addTX433Context() {
		try {
			tx433Name = null;
			final EditText et = new EditText(this);
			// 限定只输入一行
			et.setMaxLines(1);
			et.setSingleLine();
			new AlertDialog.Builder(VRealViewSmartDoorTX433.this)
					.setTitle(getString(R.string.str_input_name))
					.setIcon(android.R.drawable.ic_input_add).setView(et)
					.setPositiveButton(getString(R.string.str_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									String text = et.getText().toString();

									// An empty name only shows a toast and leaves tx433Name null,
									// so no message is sent.
									if (text.equals("")) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.str_devicename_null)
														+ text,
												Toast.LENGTH_LONG).show();
									} else {
										tx433Name = et.getText().toString();
										if (tx433Name != null) {
											// Names longer than 32 characters are cut to their
											// first 30.
											if (tx433Name.length() > 32)
												tx433Name = tx433Name
														.substring(0, 30);

											handler.sendEmptyMessage(2);
										}
									}
								}
							})
					.setNegativeButton(getString(R.string.str_cancle), null)
					.show();

		} catch (Exception e) {

		}
	}

	/**
	 * Sends one door operation for the selected remote. It does nothing before the RFRead reply or
	 * when the index is past the end of RFList.
	 */
	private void send433(int code433) {
		if (tx433Json == null)
			return;

		try {
			if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl)
				return;
			int code = tx433Json.getJSONArray("RFList")
					.getJSONObject(current_select_ctrl).getInt("txcode");

			// A txcode of 0x12345678 with DOOR_UP gives 0x12345000 | 0x400 = 0x12345400.
			int sendCode = gen433code(code, code433);
			clientRender.sendJson(VLinkClient.TAGID_JSON,
					VLinkCommand.rfSend(sendCode));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButtonAdd:
			if (tx433Json != null) {
				try {
					// At most eight remotes can be added; the add dialog is not shown once RFList
					// holds eight.
					if (tx433Json.getJSONArray("RFList").length() < 8) {
						addTX433Context();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		case R.id.imageButtonDel:
			if (tx433Json != null && radioButtonList.size() >= 1) {
				// Deletion goes ahead only when CheckTX433Delete.isDelete returns true for the
				// selected index; the name is then read for the confirmation dialog.
				if (CheckTX433Delete.isDelete(current_select_ctrl)) {
					String name = "";
					try {
						if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl)
							break;
						name = tx433Json.getJSONArray("RFList")
								.getJSONObject(current_select_ctrl)
								.getString("name");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					new AlertDialog.Builder(VRealViewSmartDoorTX433.this)
							.setTitle(
									getString(R.string.str_set_remove_device_sure))
							.setMessage(name)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.str_ok),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
											// After removal the first remaining remote is
											// selected, so the saved index does not point past the
											// shortened list.
											removeButton(current_select_ctrl);
											current_select_ctrl = 0;
											if (radioButtonList.size() > 0) {
												radioButtonList.get(0)
														.setChecked(true);
											}
										}
									})
							.setNegativeButton(getString(R.string.str_cancle),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
										}
									}).create().show();
				}
			}
			break;
		case R.id.doorpanel_lock:
			send433(DOOR_LOCK);
			break;

		case R.id.doorpanel_stop:
			send433(DOOR_STOP);
			break;

		case R.id.doorpanel_up:
			send433(DOOR_UP);
			break;

		case R.id.doorpanel_dn:
			send433(DOOR_DOWN);
			break;

		case R.id.imageButtonExit:
			finish();
			break;

		case R.id.imageButtonFullScreen:

			// Full screen forces landscape and requests stream (0, 1). Leaving it restores
			// portrait with stream (2, 1), the same call made on the first RFRead poll.
			if (!fullScreen) { // 全屏
				fullScreen = true;
				hideStatusBar(fullScreen);
				findViewById(R.id.toolbarTop).setVisibility(View.GONE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
				try {
					clientRender.startVideoStream(0, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				fullScreen = false;
				hideStatusBar(fullScreen);
				findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
				try {
					clientRender.startVideoStream(2, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reads the metrics again so the video view sizes itself for the new mode.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			videoView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);

			break;
		case R.id.imageButtonRotate:
			// Rotation toggles between 0 and 180 degrees, and onPause stores it for this device.
			if (rotate == 0) {
				this.rotate = 180;
			} else
				this.rotate = 0;

			videoView.setRotate(rotate);
			break;

		case R.id.imageButtonMic:
			// The button's selected state records whether the microphone is on, so each press
			// flips the state and the icon together.
			if (view.isSelected() == true) {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_mic));
				view.setSelected(false);

				vLinkVoip.microphoneEnable(0);

			} else {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_mic_enable));
				view.setSelected(true);
				vLinkVoip.microphoneEnable(1);
			}
			break;
		case R.id.imageButtonPhoto:
			Calendar c = Calendar.getInstance();
			// File names follow yyyyMMdd-HHmmss. Calendar months start at 0, hence the + 1.
			String time = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
					c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice
					.device.strcid)
					+ "/" + time);
			Vibrator vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
			// The pattern {0, 50} with repeat index -1 gives one 50 ms buzz as capture feedback.
			vibrator.vibrate(new long[] { 0, 50 }, -1);

			break;
		case R.id.imageButtonPlayback:
			if (view.isSelected() == true) {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_playback));
				view.setSelected(false);

				vLinkVoip.speakEnable(0);

			} else {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_playback_enable));
				view.setSelected(true);
				vLinkVoip.speakEnable(1);
			}
			break;

		case R.id.imageButtonRecord:
			if (view.isSelected() == true) {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_record));
				view.setSelected(false);
				videoView.fileRecorderClose();

			} else {
				((ImageButton) view).setImageDrawable(this.getResources()
						.getDrawable(R.drawable.videoview_record_enable));
				view.setSelected(true);
				// 设置视频质量
				try {

					// Requests stream (2, 1) before starting the recorder, the same settings used
					// outside full screen.
					clientRender.startVideoStream(2, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Calendar   cd=Calendar.getInstance   ();
				time   =   String.format("%04d%02d%02d-%02d%02d%02d.avi",   cd.get(Calendar.YEAR),  
						cd.get(Calendar.MONTH)+1, 
				cd.get(Calendar.DAY_OF_MONTH), 
				cd.get(Calendar.HOUR_OF_DAY),
				cd.get(Calendar.MINUTE),
				cd.get(Calendar.SECOND));
				videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + time);

			}
			break;
		}
	}

	/**
	 * Appends a new remote with a random code to RFList, adds its button, and saves the whole list
	 * to the device.
	 */
	void addTX433Obj(String name) {
		try {
			// 添加数据
			JSONObject addobj = new JSONObject();
			JSONArray array = tx433Json.getJSONArray("RFList");

			SecureRandom rand = new SecureRandom();
			// Masking to the low 31 bits gives 0 to 2147483647, which fits a non-negative int when
			// send433 reads it with getInt("txcode").
			long code = rand.nextLong() & 0x7fffffff;
			addobj.put("name", name);
			addobj.put("txcode", code);
			array.put(addobj);
			tx433Json.put("RFList", array);

			SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
			addButton(group, name);
			group.setOnCheckedChangeListener(this);

			// 添加数据
			clientRender.sendJson(VLinkClient.TAGID_JSON,
					VLinkCommand.rfSaveInfo(tx433Json));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean fullScreen = false;

	// 消息处理
	void messageProcess(Message msg) {
		msg.getData();
		// Message 2 creates a named remote and MSG_GET_RFCONFIG polls the device; the other cases
		// come from the client, the render and the video view.
		switch (msg.what) {

		case 2:
			if (tx433Name != null) {
				SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
				addTX433Obj(tx433Name);
				// With fewer than two children the new button is the only one, so it is checked
				// and made the selection.
				if (group.getChildCount() < 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}
			break;
		case MSG_GET_RFCONFIG:
			if (get_rf_config_cnt > 0) {
				try {
					clientRender.sendJson(VLinkClient.TAGID_JSON,
							VLinkCommand.rfReadInfo());
					// The first poll also starts the video stream. This happens once, because the
					// counter then drops below 8.
					if (get_rf_config_cnt == 8) {
						clientRender.startVideoStream(2, 1);
					}
					if (get_rf_config_cnt > 0) {
						get_rf_config_cnt--;
					}
					// Re-posts itself after 1000 ms. When the counter reaches 0, or a reply sets
					// it to 0, the next message sends nothing and the chain stops.
					handler.postDelayed(new Runnable() {
						public void run() {
							handler.sendEmptyMessage(MSG_GET_RFCONFIG);
						}
					}, 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// Losing the connection closes the screen.
		case VLinkClient.MSG_DISCONNECTED:
			finish();
			break;
		case VLinkVideo2DView.MSG_ONDRAW:
			videoView.setShowEnable(true);
			break;

		case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;

		case VLinkClientRender.MSG_FRAME_RECVED:
			while (true) {
				// Drains every queued JSON frame, and each one is freed after handling whether or
				// not it parsed.
				VLinkFrameBuffer.Frame frame = jsonFrame.get();
				if (frame == null) {
					break;
				}
				try {
					if (tx433Json == null) {
						JSONObject json = new JSONObject(new String(frame.buffer, 0, frame.size));

						// Only an RFRead response is used. A null data field gives an empty
						// object, and a missing RFList gets an empty array, so later code can call
						// getJSONArray("RFList") without a missing-key error.
						if (json.getString("RES").equals("RFRead")) {
							if (json.isNull("data")) {
								tx433Json = new JSONObject();
							} else {
								tx433Json = json.getJSONObject("data");
							}

							if (tx433Json.isNull("RFList")) {
								JSONArray array = new JSONArray();
								tx433Json.put("RFList", array);
							}
							
							initButton(tx433Json);
							// Setting this to zero stops further RFRead retries.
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
	}

	/**
	 * In full screen the video container fills the screen, with the longer side as width.
	 * Otherwise the frame is scaled to the screen height in landscape or the screen width in
	 * portrait, keeping its aspect. A width under 1 is ignored.
	 */
	private void adjVideoViewFrame(int width, int height) {
		if (width < 1) {
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 调整放大因数
		int w, h;

		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();

		if (fullScreen) {

			if (dm.widthPixels > dm.heightPixels) {
				w = dm.widthPixels;
				h = dm.heightPixels;
			} else {
				w = dm.heightPixels;
				h = dm.widthPixels;
			}

		} else {

			float ratio;
			if (dm.widthPixels > dm.heightPixels) {
				ratio = (float) dm.heightPixels / height;
			} else {
				ratio = (float) dm.widthPixels / width;
			}
			// A 1080 by 1920 portrait screen and a 1280 by 720 frame give a ratio of 0.84375, so
			// the area becomes 1080 by 607.
			w = (int) (width * ratio);
			h = (int) (height * ratio);
		}

		// These values become the scale for swipe distances in touchEvent.
		videoWidth = w;
		videoHeight = h;
		lp.width = w;
		lp.height = h;
		layoutVideoView.setLayoutParams(lp);
	}

	/**
	 * 生成码
	 * 
	 * @param channel
	 *            遥控器的基础码
	 * @param code
	 *            操作码
	 * @return 生成的码值
	 */
	public int gen433code(int channel, int code) {
		// Keeps the upper 20 bits of the remote code and places the operation in bits 8 and up;
		// the low 8 bits are always zero.
		return (channel & 0xfffff000) | (code << 8);
	}
}
