/*
 * Runs a live video view for one VLink device and acts as a 433 MHz remote panel for it. onCreate
 * builds the layout, wires a VLinkClientRender to two frame buffers (one for the video view, one
 * for JSON replies) and then polls the device for its RF configuration. The first RFRead reply
 * fills tx433Json and one radio button per stored remote. Door buttons send the selected remote's
 * code with a key in its bits, and add or delete edits RFList and sends it back with rfSaveInfo.
 * Device events, view events and internal requests all pass through one Handler into
 * messageProcess, and uiInit must run before clientInit because clientInit adds the video view to
 * layoutVideoView.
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

/**
 * Activity that also handles segment selection and every button click itself; the current remote
 * index, rotation and RF list are shared state changed by both the UI callbacks and the handler.
 */
public class VRealViewOmkerTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private boolean isExit = false;
	private VDevice vDevice;
	private VLinkClient vClient;
	private VLinkClientRender clientRender;
	/**
	 * vFrame feeds the video view; jsonFrame holds the device's JSON replies, which messageProcess
	 * drains.
	 */
	private VLinkFrameBuffer vFrame;
	private VLinkFrameBuffer jsonFrame;
	/**
	 * Start at 1280x720, but adjVideoViewFrame overwrites them with the on-screen surface size in
	 * pixels, which touchEvent then uses to scale drags.
	 */
	private int videoWidth;
	private int videoHeight;

	/**
	 * Position of the last ACTION_DOWN, used to measure how far a touch moved before it was
	 * lifted.
	 */
	private int prev_x;
	private int prev_y;

	private Handler handler;

	private LinearLayout videoLayout;

	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;

	private VLinkVoip vLinkVoip;

	private VLinkVideo2DView videoView;
	private TextView labelDoorSts;
	private TextView labelACPowerSts;
	private TextView labelBTPowerSts;

	private boolean fullScreen;

	/**
	 * One bit per key; gen433code shifts them into bits 8 to 11 of the sent code.
	 */
	public static final int DOOR_DOWN = 0x01;
	public static final int DOOR_STOP = 0x02;
	public static final int DOOR_UP = 0x04;
	public static final int DOOR_LOCK = 0x08;

	/**
	 * Handler message id that sends one RF read request and schedules the next.
	 */
	private final int MSG_GET_RFCONFIG = 12;

	/**
	 * Remaining RF read attempts; set to 8 by varinit and to 0 once an RFRead reply arrives.
	 */
	private int get_rf_config_cnt;

	/**
	 * Index of the selected remote, shared by RFList in tx433Json and radioButtonList, so both
	 * must keep the same order.
	 */
	private int current_select_ctrl;

	/**
	 * Either 0 or 180; stored per device in onPause and restored in onCreate.
	 */
	private int rotate = 0;
	/**
	 * Buttons in the same order as the RFList entries they were built from.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();

	private boolean isMoveing = false;
	/**
	 * Name from the add dialog, read by message 2 when the entry is created.
	 */
	String tx433Name;

	RelativeLayout layoutVideoView;

	/**
	 * Null until the first RFRead reply; after that it is the local copy of the device's RF
	 * configuration that add and delete edit and send back whole.
	 */
	private JSONObject tx433Json = null;

	/**
	 * hideStatusBar calls requestWindowFeature, which Android only accepts before setContentView,
	 * so it must stay first.
	 */
	private void uiInit() {
		hideStatusBar();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		setContentView(R.layout.real_view_omker_tx433);

		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);

		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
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
		// The full-screen button stays hidden until a tap on the video toggles it.
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);

		this.labelACPowerSts = (TextView) this.findViewById(R.id.textViewACPower);
		this.labelDoorSts = (TextView) this.findViewById(R.id.textViewDoorSts);
		this.labelBTPowerSts = (TextView) this.findViewById(R.id.textViewBattSts);
	}

	/**
	 * uiInit, clientInit and varinit must run in this order: clientInit needs layoutVideoView from
	 * uiInit and creates the videoView and handler used below.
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

		rotate = DataBase.getDeviceValueInt(VRealViewOmkerTX433.this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);

		// Starts the RF configuration polling; varinit has just set the counter to 8, which also
		// triggers the one-time video stream start.
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
	}

	/**
	 * Teardown for onDestroy: stops the stream, hides the view, detaches the handler from the
	 * client, then releases voice and render objects.
	 */
	private void clientDestroy() {
		try {
			this.clientRender.startVideoStream(0);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		videoView.setShowEnable(false);

		vClient.unRegisterEventHandle(handler);

		vLinkVoip.destroy();
		clientRender.destroy();
	}

	/**
	 * The counter value 8 is also what MSG_GET_RFCONFIG checks to start the video stream on its
	 * first pass only.
	 */
	void varinit() {
		isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		get_rf_config_cnt = 8;
	}

	/**
	 * Takes the VDevice passed through the intent and builds the render pipeline on its client;
	 * everything it creates reports back to the single handler built here.
	 */
	void clientInit() {

		vDevice = (VDevice) VLinkParam.popParam(getIntent());
		vClient = vDevice.vLinkClient;
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// Runs on the main thread, so messageProcess may touch views directly.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};

		clientRender = new VLinkClientRender(vClient, handler);

		byte frameMask[] = { 0x0e, 0x0f, 0x10 };
		vFrame = new VLinkFrameBuffer(1024, frameMask);

		// jsonFrame collects frames tagged 0x90, the same tag the RF commands are sent with.
		// Message MSG_FRAME_RECVED reads them.
		byte[] jsonmask = { VLinkClient.TAGID_JSON };
		jsonFrame = new VLinkFrameBuffer(0x08, jsonmask);

		// Both buffers are registered with the render, which posts MSG_FRAME_RECVED to the handler
		// when frames arrive.
		this.clientRender.addFrameBuffer(vFrame);
		this.clientRender.addFrameBuffer(jsonFrame);

		videoView = new VLinkVideo2DView(this, handler, vFrame, metric.widthPixels, metric.heightPixels);

		vLinkVoip = new VLinkVoip(this, this.clientRender);

		vClient.registerEventHandle(handler);
		vClient.triggerEvent(handler);

		// Index 0 puts the video beneath the controls that the layout already holds, since
		// children are drawn in order.
		this.layoutVideoView.addView(this.videoView, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		this.videoView.setLayoutParams(lp);

		// Initial size, used until MSG_VIEW_SIZE_CHANGE brings a new size in arg1 and arg2.
		videoHeight = 720;
		videoWidth = 1280;
		// With a 1080x1920 portrait screen, r = 1080/1280, giving a 1080x607 surface.
		adjVideoViewFrame(videoWidth, videoHeight);
	}

	private void releaseSleep() {
		wakeLock.release();
	}

	/**
	 * A new FULL_WAKE_LOCK is made on each resume and must be matched by releaseSleep in onPause.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// Gives the view the screen size after rotation.
		videoView.screenSizeChangeed(metric.widthPixels, metric.heightPixels);
	}

	@Override
	protected void onDestroy() {
		isExit = true;
		// Drops the pending RF poll and the 100 ms background restores so none of them run on a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@SuppressWarnings("deprecation")
	private void addButton(SegmentedGroup seg, String name) {
		// Each new button is appended both to the segmented group and to radioButtonList, keeping
		// both in RFList order.
		RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
		radioButtonList.add(button);

		button.setText(name);
		seg.addView(button);
		seg.updateBackground();
	}

	/**
	 * Asks for a name; on OK it hands the work to message 2 on the handler, which creates the
	 * entry.
	 */
	public void addTX433Context() {
		EditText edt;
		try {
			tx433Name = null;
			edt = new EditText(this);
			edt.setMaxLines(1);
			edt.setSingleLine();
			new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name)).setIcon(android.R.drawable.ic_input_add).setView(edt)
					.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int btn) {
							String name = edt.getText().toString();

							// An empty name only shows a toast and adds nothing.
							if (name.equals("")) {
								Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + name, Toast.LENGTH_LONG).show();
							} else {
								tx433Name = edt.getText().toString();
								if (tx433Name == null) {
									;
								} else {
									// Names over 32 characters are cut to their first 30; a
									// 40-character name keeps 30.
									if (tx433Name.length() > 32) {
										tx433Name = tx433Name.substring(0, 30);

									}
									handler.sendEmptyMessage(2);
								}
							}
						}
					}).setNegativeButton(getString(R.string.str_cancle), null).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing until the configuration has arrived or when the selected index is past the end
	 * of RFList.
	 */
	private void send433(int key) {

		JSONObject json = tx433Json;
		if (json == null)
			return;
		try {
			// send the 433MHz code of the selected remote
			if (json.getJSONArray("RFList").length() <= current_select_ctrl)
				return;
			// Reads txcode as an int, replaces its low 12 bits with the key bits and sends the
			// result as an RF command.
			int code = json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");
			code = gen433code(code, key);
            clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(code)) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one button per RFList entry and checks the one saved for this device, clamped to the
	 * last entry; with an empty list the index ends at -1 and nothing is checked.
	 */
	private void initButton(JSONObject obj) {
		current_select_ctrl = 0;
		try {
			JSONArray RFList = obj.getJSONArray("RFList");
			current_select_ctrl = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "tx433-selected");

			if (current_select_ctrl >= RFList.length()) {
				current_select_ctrl = RFList.length() - 1;
			}

			SegmentedGroup seg = (SegmentedGroup) findViewById(R.id.segmented5);

			for (int i = 0; i < RFList.length(); i++) {
				addButton(seg, RFList.getJSONObject(i).getString("name"));
				seg.setOnCheckedChangeListener(this);

				// Checking the saved button fires onCheckedChanged, which sets the same index
				// again.
				if (i == current_select_ctrl) {
					radioButtonList.get(current_select_ctrl).setChecked(true);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		group.getChildCount();

		for (int i = 0; i < radioButtonList.size(); i++) {
			RadioButton rb = radioButtonList.get(i);
			if (rb.isChecked()) {
				current_select_ctrl = i;
			}
		}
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
		// Saves rotation and selection on every pause so the next visit restores them.
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
	}

	@SuppressWarnings("deprecation")
	private void removeButton(final int ind) {
		SegmentedGroup seg = (SegmentedGroup) findViewById(R.id.segmented5);
		if (seg.getChildCount() < 1)
			return;

		if (radioButtonList.size() < 1)
			return;

		if (ind >= radioButtonList.size())
			return;

		seg.removeView(radioButtonList.get(ind));
		radioButtonList.remove(ind);
		try {
			// The device is told about the deletion at once through rfSaveInfo with the whole
			// configuration.
			tx433Json.getJSONArray("RFList").remove(ind);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// After the last remote is gone there is nothing left to restyle.
		if (seg.getChildCount() < 1)
			return;
		seg.updateBackground();
		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);// 分别对应宽、高
		lp.setMargins(0, 0, 0, 0);
		// Resets the layout of the new last segment so it has no margins.
		seg.getChildAt(seg.getChildCount() - 1).setLayoutParams(lp);
	}

	/**
	 * A touch that ends within 5 pixels of where it started, on both axes, counts as a tap and
	 * toggles the full-screen button; a longer drag sends one motor command along its larger axis.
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
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			int cx = (int) event.getX() - prev_x;
			int cy = (int) event.getY() - prev_y;
			// A drag under 5 pixels each way is treated as a tap even if ACTION_MOVE was seen.
			if (Math.abs(cx) < 5 && Math.abs(cy) < 5)
				isMoveing = false;
			if (isMoveing == false) {

				if (findViewById((R.id.imageButtonFullScreen)).getVisibility() == View.VISIBLE)
					findViewById((R.id.imageButtonFullScreen)).setVisibility(View.INVISIBLE);
				else
					findViewById((R.id.imageButtonFullScreen)).setVisibility(View.VISIBLE);
			}
			if (isMoveing) {


				isMoveing = false;
				JSONObject json = new JSONObject();

				try {

					// With a 1080x607 surface, dU = 43*607/1080 = 24.17; a drag of cy = 100 sends
					// 100/607*24.17/80 = 0.0498 on UD.
					float dU = (float) this.videoHeight;
					float dR = (float) this.videoWidth;

					dU = 43.0f * dU / dR;

					if (Math.abs(cx) > Math.abs(cy)) {
						dR = (float) (cx) / (float) this.videoWidth;
						dR = 43.0f * dR / 358.0f;
						// A horizontal drag of cx = 200 on a 1080-wide surface sends
						// 200/1080*43/358 = 0.0222 on RL.
						this.clientRender.sendJson(VLinkCommand.deviceMotorCtrl("RL", dR, 0));
					} else {
						dU = (float) (cy) / (float) this.videoHeight * dU / 80.0f;
						this.clientRender.sendJson(VLinkCommand.deviceMotorCtrl("UD", dU, 0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each door key flashes its highlighted panel image, restores the normal image 100 ms
		// later through the handler, and sends its key bit.
		final RelativeLayout ctrlpanel = (RelativeLayout) findViewById(R.id.ctrlpanel);
		switch (v.getId()) {

		case R.id.doorpanel_up:
			ctrlpanel.setBackgroundResource(R.drawable.omker_open_sel);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
				}
			}, 100);
			this.send433(DOOR_UP);

			break;
		case R.id.doorpanel_lock:
			ctrlpanel.setBackgroundResource(R.drawable.omker_lock_sel);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
				}
			}, 100);
			this.send433(DOOR_LOCK);
			break;
		case R.id.doorpanel_stop:
			ctrlpanel.setBackgroundResource(R.drawable.omker_stop_sel);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
				}
			}, 100);
			this.send433(DOOR_STOP);
			break;
		case R.id.doorpanel_dn:
			ctrlpanel.setBackgroundResource(R.drawable.omker_close_sel);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
				}
			}, 100);
			this.send433(DOOR_DOWN);
			break;
		case R.id.imageButtonAdd:
			if (tx433Json == null)
				break;
			try {
				// No more than 8 remotes can be added; at 8 the button does nothing.
				if (tx433Json.getJSONArray("RFList").length() >= 8)
					break;
			} catch (JSONException e1) {
				e1.printStackTrace();
				break;
			}
			addTX433Context();

			break;

		case R.id.imageButtonDel:

			if (tx433Json == null)
				break;

			if (this.radioButtonList.size() < 1)
				break;

			// Deletion only goes on when CheckTX433Delete.isDelete allows the selected index.
			if (CheckTX433Delete.isDelete(current_select_ctrl) == false)
				break;

			String delName = "";

			try {
				if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl)
					break;
				delName = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure)).setMessage(delName).setCancelable(false)
					.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// After removal the first remote, if any, becomes selected.
							removeButton(current_select_ctrl);
							current_select_ctrl = 0;
							if (radioButtonList.size() > 0)
								radioButtonList.get(current_select_ctrl).setChecked(true);

						}
					}).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					}).create().show();

			break;
		case R.id.imageButtonFullScreen:

			// Switches between landscape without the top toolbar and portrait with it, calling
			// startVideoStream with 0 or 2 as its first argument.
			if (!fullScreen) {
				fullScreen = true;
				findViewById(R.id.toolbarTop).setVisibility(View.GONE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				try {
					this.clientRender.startVideoStream(0, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				fullScreen = false;
				findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				try {
					this.clientRender.startVideoStream(2, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);

			videoView.screenSizeChangeed(metric.widthPixels, metric.heightPixels);
			break;

		case R.id.imageButtonExit:
			// Saves a snapshot as face.jpg in the device's photo folder before leaving.
			videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + "face.jpg");
			finish();

			break;
		case R.id.imageButtonMic:
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
				v.setSelected(false);
				this.vLinkVoip.microphoneEnable(0);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
				v.setSelected(true);
				this.vLinkVoip.microphoneEnable(1);
			}
			break;

		case R.id.imageButtonRotate:

			if (this.rotate == 0)
				this.rotate = 180;
			else
				this.rotate = 0;

			this.videoView.setRotate(this.rotate);
			break;
		case R.id.imageButtonRecord:
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
				v.setSelected(false);
				videoView.fileRecorderClose();
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
				v.setSelected(true);

				try {
					this.clientRender.startVideoStream(2, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Calendar cd = Calendar.getInstance();
				// Calendar.MONTH counts from 0, hence the +1; the name sorts by time down to the
				// second.
				String df = String.format("%04d%02d%02d-%02d%02d%02d.avi", cd.get(Calendar.YEAR), cd.get(Calendar.MONTH) + 1, cd.get(Calendar.DAY_OF_MONTH),
						cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), cd.get(Calendar.SECOND));
				videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + df);

			}
			break;
		case R.id.imageButtonPhoto:
			Calendar cd = Calendar.getInstance();
			String df = String.format("%04d%02d%02d-%02d%02d%02d.jpg", cd.get(Calendar.YEAR), cd.get(Calendar.MONTH) + 1, cd.get(Calendar.DAY_OF_MONTH),
					cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), cd.get(Calendar.SECOND));
			videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + df);

			Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			// Pattern {0, 50} with repeat -1 vibrates once for 50 ms as feedback for the photo.
			vibrator.vibrate(new long[] { 0, 50 }, -1);

			break;
		case R.id.imageButtonPlayback:

			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
				v.setSelected(false);
				this.vLinkVoip.speakEnable(0);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
				v.setSelected(true);
				this.vLinkVoip.speakEnable(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends a named entry with a random code, adds its button and sends the whole configuration
	 * to the device.
	 */
	void addTX433Obj(String name) {
		JSONObject json;
		try {
			json = new JSONObject();
			JSONArray arr = tx433Json.getJSONArray("RFList");

			Random rn = new SecureRandom();
			// Masking keeps 31 bits, so the code is never negative: between 0 and 2147483647.
			long code = rn.nextLong() & 0x7FFFFFFFL;

			json.put("name", name);
			json.put("txcode", code);
			arr.put(json);

			tx433Json.put("RFList", arr);
			SegmentedGroup seg = (SegmentedGroup) findViewById(R.id.segmented5);
			addButton(seg, name);
			seg.setOnCheckedChangeListener(this);
			
			this.clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Central dispatcher for every handler message: view size and draw events, received JSON
	 * frames, RF polling, new-remote requests and disconnects.
	 */
	void messageProcess(Message msg) {
		VLinkFrameBuffer.Frame frame;
		msg.getData();
		switch (msg.what) {

		case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;

		case VLinkVideo2DView.MSG_ONDRAW:
			this.videoView.setShowEnable(true);
			break;

		case VLinkClientRender.MSG_FRAME_RECVED:
			// Drains every queued JSON frame; each one is freed after processing, even when
			// parsing fails.
			while (true) {

				frame = jsonFrame.get();
				if (frame == null)
					break;
				JSONObject json = null;
				try {
					String key;
					// Only the first RFRead reply is used; once tx433Json is set, later frames are
					// freed unread.
					if (this.tx433Json == null) {
						json = new JSONObject(new String(frame.buffer, 0, frame.size));
						key = json.getString("RES");
						if (key.equals("RFRead")) {

							// A reply with no data or no RFList still gives a configuration with
							// an empty RFList, so add works on a fresh device.
							if (json.isNull("data") == true) {
								tx433Json = new JSONObject();
							} else {
								tx433Json = json.getJSONObject("data");
							}

							if (tx433Json.isNull("RFList") == true) {
								JSONArray arr = new JSONArray();
								tx433Json.put("RFList", arr);
							}
							initButton(tx433Json);
							// Stops the polling loop at its next tick.
							get_rf_config_cnt = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				jsonFrame.free();
				continue;
			}
			break;

		case MSG_GET_RFCONFIG:
			// Each tick sends a read request, counts down and reschedules itself 1000 ms later, so
			// with no reply there are 8 requests, from 8 down to 1, after which a tick at 0 stops.
			if (get_rf_config_cnt > 0) {
				try {
					this.clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());
					if (get_rf_config_cnt == 8) {
						this.clientRender.startVideoStream(2, 1);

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

		case 2:
			// Message 2 comes from the add dialog and creates the named entry.
			if (tx433Name == null) ;
			else {
					SegmentedGroup seg = (SegmentedGroup) findViewById(R.id.segmented5);
					addTX433Obj(tx433Name);
	                // When the added remote is the only one, it is checked and selected at once.
	                if (seg.getChildCount() < 2) {
	                    radioButtonList.get(0).setChecked(true);
	                    current_select_ctrl = 0;
	                }
			}
			
			break;

		case VLinkClient.MSG_DISCONNECTED:
			// Losing the connection closes this screen, which runs onDestroy.
			this.finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Sizes the container to the video's aspect ratio, fitting screen height in landscape and
	 * screen width in portrait; full screen fills the screen with its longer side as width.
	 */
	private void adjVideoViewFrame(int videoWidth, int videoHeight) {
		int surfaceW, surfaceH;// 设置surfaceView的大小
		float r;
		if (videoWidth < 1)
			return;

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		if (fullScreen) {
			if (metric.widthPixels > metric.heightPixels) {
				surfaceW = metric.widthPixels;
				surfaceH = metric.heightPixels;
			} else {
				surfaceW = metric.heightPixels;
				surfaceH = metric.widthPixels;
			}
		} else {

			// In a 1920x1080 landscape screen with 1280x720 video, r = 1080/720 = 1.5, giving
			// 1920x1080.
			if (metric.widthPixels > metric.heightPixels) {
				r = (float) metric.heightPixels / (float) videoHeight;
			} else {
				r = (float) metric.widthPixels / (float) videoWidth;
			}
			surfaceW = (int) (r * videoWidth);
			surfaceH = (int) (r * videoHeight);
		}

		// Stores the surface size, which touchEvent uses to scale drags.
		this.videoWidth = surfaceW;
		this.videoHeight = surfaceH;

		lp.width = surfaceW;
		lp.height = surfaceH;
		layoutVideoView.setLayoutParams(lp);
	}

	/**
	 * Code 0x12345 with DOOR_UP (4) becomes 0x12000 | 0x400 = 0x12400; DOOR_DOWN, DOOR_STOP and
	 * DOOR_LOCK give 0x100, 0x200 and 0x800.
	 */
	public int gen433code(int code, int key) {
		// keep the remote code above bit 11 and put the key into bits 8~11
		return (code & ~0xFFF) | (key << 8);
	}

}
