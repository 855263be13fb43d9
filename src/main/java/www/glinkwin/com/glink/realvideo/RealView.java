/*
 * Full-screen live video screen for one device, with gestures and buttons that control the camera
 * and the stream. The video container is sized to the screen from the frame size the video view
 * reports through the handler. A tap on free screen area toggles the tool layout and the
 * full-screen button, while a swipe becomes a motor command along its larger axis. The buttons
 * exit, switch orientation, toggle microphone and audio playback, save a photo, start or stop
 * recording, and flip the image by 180 degrees, storing that choice in the database.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.database.DataBase;
import www.vscomm.net.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

public class RealView extends Activity implements View.OnClickListener{

	SYWRealVideoViewSSUDP2DGL mView;
	FFmpeg decoder;
	SSUDPClient mClient;
	private boolean isExit = false;
	private boolean fullScreen = false;

	private LinearLayout videoLayout;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	SYWMediaRecord fileRecord;

	RelativeLayout layoutVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the pre-KitKat branch calls
		// requestWindowFeature.
		hideStatusBar();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager()
				.getDefaultDisplay()
				.getMetrics(dm);

		VDevice vd = (VDevice) VLinkParam.popParam(getIntent());
		mClient = vd.sclient;
		setContentView(R.layout.real_view);

		videoLayout = (LinearLayout) this.findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);

		Handler hdl = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		mView = new SYWRealVideoViewSSUDP2DGL(this, hdl, mClient, dm.widthPixels, dm.heightPixels);
		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0,0,0,0);
		mView.setLayoutParams(lp);
		// Sizes the container for a 1280x960 frame until the video view reports the real size.
		adjVideoViewFrame(1280,960);

		findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
		// The full-screen button starts hidden; taps in onTouchEvent show and hide it.
		findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

		findViewById(R.id.imageButtonRotate).setOnClickListener(this);

		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);

		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
	}

	// 横屏时按屏幕高度缩放视频，竖屏时按屏幕宽度缩放视频
	private void adjVideoViewFrame(int width, int height) {
		// For a 1280x960 frame on a 1080x1920 portrait screen, scale is 1080/1280 = 0.84375,
		// giving 1080x810. On a 1920x1080 landscape screen, scale is 1080/960 = 1.125, giving
		// 1440x1080. A width below 1 is ignored.
		if (width < 1) return;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float screenSize ;
		float videoSize ;
		if( dm.widthPixels > dm.heightPixels) {
			screenSize = (float)dm.heightPixels ;
			videoSize = height ;
		}else{
			screenSize = (float)dm.widthPixels;
			videoSize = width ;
		}
		float scale =  screenSize/videoSize;


		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		lp.width =  (int)((float)width * scale);
		lp.height = (int)((float)height * scale);
		layoutVideoView.setLayoutParams(lp);
	}


	void messageProcess(Message msg) {
		msg.getData();
		// what==1 carries the frame width in arg1 and height in arg2.
		if (msg.what == 1) {
			adjVideoViewFrame(msg.arg1, msg.arg2);
		}
	}

	private int prev_x;
	private int prev_y;
	private boolean isMoveing = false;

	/**
	 * Receives touches that no child view consumed. A press records the start point and sends
	 * motorMotion(0, 0). On release or cancel, a displacement under 5 pixels on both axes counts
	 * as a tap, even if move events came in between.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				isMoveing = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int dx = (int) event.getX() - prev_x;
				int dy = (int) event.getY() - prev_y;
				if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
					isMoveing = false;
				}
				if (!isMoveing){
					if (findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE)
						findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
					else
						findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
				}
				if (isMoveing){
					isMoveing = false;
					// The larger axis wins and a tie goes vertical. For example, dx 40, dy -10
					// sends motorMotion(40, 0), and dx 10, dy -30 sends motorMotion(-30, 1).
					if (Math.abs(dx) > Math.abs(dy)) {
						mClient.motorMotion(dx, (byte) 0);
					} else {
						mClient.motorMotion(dy, (byte) 1);
					}
				} else {
					// A tap toggles the tool layout here as well as the full-screen button above.
					if(View.INVISIBLE ==videoLayout.getVisibility()){
						videoLayout.setVisibility( View.VISIBLE);
					} else {
						videoLayout.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				isMoveing = false;
				prev_x = (int) event.getX();
				prev_y = (int) event.getY();
				mClient.motorMotion(0, (byte) 0);
				break;
		}
		return ret;
	}

	@Override
	public	void onClick(View view) {
		switch (view.getId()) {
			case R.id.imageButtonExit:
				finish();
				break;
			case R.id.imageButtonFullScreen: {
				// Hides the toolbar and requests landscape, or shows it and requests portrait,
				// then hands the current display size to the video view.
				if (!fullScreen) {
					fullScreen = true;
					findViewById(R.id.toolbar).setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					fullScreen = false;
					findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
				break;
			}
			case R.id.imageButtonMic:
				// The button's selected state records whether the microphone is on, and the icon
				// follows it; playback below works the same way for audio output.
				if (view.isSelected()) {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
					view.setSelected(false);
					mView.enableMicrophone(false);
				} else {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
					view.setSelected(true);
					mView.enableMicrophone(true);
				}
				break;
			case R.id.imageButtonPlayback:
				if (view.isSelected()) {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
					view.setSelected(false);
					mView.enableVoice(false);
				} else {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
					view.setSelected(true);
					mView.enableVoice(true);
				}
				break;
			case R.id.imageButtonPhoto: {
				Calendar now = Calendar.getInstance();
				// Calendar months start at 0, hence the +1; the name runs year, month, day, hour,
				// minute, second.
				String s = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
						now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
				mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + s);
				Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				// No delay, then a 50 ms pulse; -1 means the pattern does not repeat.
				long[] pattern = {0, 50};
				vibrator.vibrate(pattern, -1);
			}
			break;
			case R.id.imageButtonRecord:
				if (view.isSelected()) {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
					view.setSelected(false);
					mView.fileRecorderClose();
				} else {
					ImageButton btn = (ImageButton) view;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
					view.setSelected(true);
					Calendar now = Calendar.getInstance();
					String s = String.format("%04d%02d%02d-%02d%02d%02d.avi",
							now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
							now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

					// 启动录像操作
					// 如果开始记录失败
					if( false ==mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + s) ) {

						btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
						view.setSelected(false);

					}
				}
				break;
			case R.id.imageButtonRotate: {
				// rotate 0 shows the image at 0 degrees and 1 at 180. The new value is written to
				// the database under the device's strcid.
				if (mClient.device.rotate == 0){
					mClient.device.rotate = 1;
					mView.setRotate(180);
				} else {
					mClient.device.rotate = 0;
					mView.setRotate(0);
				}
				DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("routate=%d", mClient.device.rotate));
			}
			break;
		}
	}

	private void releaseSleep() {
		// Pairs with the acquire in CloseSleep and runs only from onPause.
		wakeLock.release();
	}

	/**
	 * Each call creates a new full wake lock and stores it in wakeLock, replacing the previous
	 * one.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		// On KitKat and newer the bars become translucent. On Lollipop and newer that is swapped
		// for layout flags that draw content behind transparent status and navigation bars. Older
		// versions hide the title and use full-screen mode instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				getWindow().setNavigationBarColor(Color.TRANSPARENT);
				ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
				View mChildView = mContentView.getChildAt(0);
				// This runs from onCreate before setContentView, so the content frame may have no
				// child yet; the null check guards that case.
				if (mChildView != null) {
					mChildView.setFitsSystemWindows(true);
				}
			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Hands the new screen size to the video view; the container itself is resized only by
	 * adjVideoViewFrame.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while the view is in front; onPause releases it.
		CloseSleep();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseSleep();
	}

}
