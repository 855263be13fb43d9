/*
 * Shows the live video with a draggable four-corner region drawn over it, so the user can edit
 * that region. The corners come from Device_safety_setting.getIVSPoint() in a 1280-pixel-wide
 * video space. AreaView scales them into view pixels and the user drags them. Save scales them
 * back into the Point objects of that list and closes, while Back closes without writing. When the
 * video view reports its frame size through the handler, both containers are resized and the
 * corners are recomputed for the new width.
 */
package www.glinkwin.com.glink.realvideo;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.vscomm.net.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ui.Device_safety_setting;
import www.glinkwin.com.glink.ui.SYWWaitProgress;
import www.vscomm.net.vlink.VLinkParam;

public class MonitorAreaRealView extends Activity implements View.OnClickListener{

	SYWRealVideoViewSSUDP2DGL mView;
	FFmpeg decoder;
	SSUDPClient mClient;
	private boolean isExit = false;

	private LinearLayout videoLayout;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	RelativeLayout layoutVideoView;
	RelativeLayout layoutAreaView;
	SYWWaitProgress waitProgress;
	private AreaView areaView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager()
				.getDefaultDisplay()
				.getMetrics(dm);

		VDevice vd = (VDevice) VLinkParam.popParam(getIntent());
		mClient = vd.sclient;
		setContentView(R.layout.alarm_area_set_view);

		findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		findViewById(R.id.textViewBack).setOnClickListener(this);
		findViewById(R.id.textViewSave).setOnClickListener(this);
		videoLayout = (LinearLayout) this.findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
		layoutAreaView = (RelativeLayout) findViewById(R.id.areaView);

		// The handler is built on the UI thread during onCreate, so messageProcess runs there and
		// may change layouts directly.
		Handler hdl = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		mView = new SYWRealVideoViewSSUDP2DGL(this, hdl, mClient, dm.widthPixels, dm.heightPixels);
		layoutVideoView.addView(mView, 0);

		// Built at 1280 by 960, so the draw ratio starts at 1 and loaded points appear unscaled
		// until the first frame-size message reaches adjVideoViewFrame.
		areaView = new AreaView(this, 1280, 960);
		layoutAreaView.addView(areaView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0,0,0,0);
		mView.setLayoutParams(lp);

	}
	/**
	 * Fits the video and overlay containers to the full screen width and keeps the frame's aspect
	 * ratio. For example, a 1280x960 frame on a 1080-pixel-wide screen gives scale 0.84375 and
	 * height 810. A width below 1 is ignored, which also avoids dividing by zero.
	 */
	private void adjVideoViewFrame(int width, int height) {
		if (width < 1) return;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float scale = (float)dm.widthPixels / (float)width;


		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		lp.width = dm.widthPixels;
		lp.height = (int)((float)height * scale);
		layoutVideoView.setLayoutParams(lp);
		// Both containers get the one LayoutParams object, so the overlay has exactly the video
		// area's size. The area view is then given the new size so its corners are rescaled.
		layoutAreaView.setLayoutParams(lp);
		areaView.setAreaViewSize(lp.width,lp.height);
	}


	void messageProcess(Message msg) {
		msg.getData();
		// what==1 carries the frame width in arg1 and height in arg2.
		if (msg.what == 1) {
			adjVideoViewFrame(msg.arg1, msg.arg2);
		}
	}

	/**
	 * Overlay holding the four corners in view pixels. From the bounds movePoint enforces, corner
	 * 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left, and onDraw joins them in that
	 * order.
	 */
	public class AreaView extends View {

		/**
		 * Starts as four zero points and is overwritten in place by setAreaViewSize; the Point
		 * objects are reused, never replaced.
		 */
		ArrayList<Point> areaPoint = new ArrayList<Point>(Arrays.asList(new Point(0,0),new Point(0,0),new Point(0,0),new Point(0,0)));
		public int view_w;
		public int view_h;
		private int solder = 0;// 拖动动作
		private boolean isMoveing = false;// 标识是否拖动
		int currentPoint = 0;

		public AreaView(Context context, int view_w, int view_h) {
			super(context);
			setAreaViewSize(view_w, view_h);
		}


		/**
		 * Stores the size and reloads the corners from the saved list, so any drag not yet saved
		 * is discarded when the size changes.
		 */
		public void setAreaViewSize(int view_w, int view_h){
			this.view_w = view_w;
			this.view_h = view_h;
			// 将数据点转换为画图点
			ArrayList<Point> drawPiont = Device_safety_setting.getIVSPoint();
			videoSizeToDrawSize(drawPiont);
		}

		/**
		 * Scales both axes by view_w / 1280, so height follows the width ratio. With view_w 640, a
		 * video point (400, 300) becomes (200, 150). It writes areaPoint at each index of the
		 * source list, so that list must hold at most four points.
		 */
		void videoSizeToDrawSize(ArrayList<Point> videoPoint){
			float videoWidth = 1280.0f;
			float drawRatio = view_w /videoWidth;
			for(int i =0 ;i<videoPoint.size();i++){
				areaPoint.get(i).x = (int)(videoPoint.get(i).x * drawRatio);
				areaPoint.get(i).y = (int)(videoPoint.get(i).y * drawRatio);
			}
			return ;
		}

		/**
		 * Inverse of videoSizeToDrawSize, writing into the given list. With view_w 640 the ratio
		 * is 2 and (200, 150) becomes (400, 300). Truncating to int in each direction can shift a
		 * point by a pixel over a round trip.
		 */
		void  drawSizeToVideoSize(ArrayList<Point> videoPoint){
			float videoWidth = 1280.0f;
			float videoRadio = videoWidth/view_w;
			for(int i =0 ;i<videoPoint.size();i++){
				videoPoint.get(i).x = (int)(areaPoint.get(i).x * videoRadio);
				videoPoint.get(i).y = (int)(areaPoint.get(i).y * videoRadio);
			}
			return ;
		}
		/**
		 * Returns the index of the corner nearest to (px, py) by Euclidean distance. A tie keeps
		 * the lower index, because only a strictly smaller distance replaces the best.
		 */
		int getSelectPoint(int px,int py ){
			int ret = 0 ;
			double acc=0;

			for(int i = 0;i<4;i++){
				double distance = Math.sqrt((px-areaPoint.get(i).x)*(px-areaPoint.get(i).x)+(py-areaPoint.get(i).y)*(py-areaPoint.get(i).y));
				if(i==0){
					acc = distance;
				}
				if(acc > distance){
					acc= distance;
					ret = i ;
				}
			}
			return ret;
		}
		/**
		 * Moves the selected corner only if it keeps its place in the quadrilateral and stays
		 * within 0..view_w by 0..view_h. For example, corner 0 must stay left of corners 1 and 2
		 * and above corners 2 and 3. A rejected position leaves the corner where it was rather
		 * than clamping it.
		 */
		void movePoint(int x,int y){
			switch (currentPoint){
				case 0:{
					if(x >= areaPoint.get(1).x) return;
					if(x >= areaPoint.get(2).x) return;
					if(y >= areaPoint.get(2).y) return;
					if(y >= areaPoint.get(3).y) return;
				}
				break;
				case 1:{
					if( x <= areaPoint.get(0).x )return;
					if( x <= areaPoint.get(3).x )return;
					if( y >= areaPoint.get(2).y )return;
					if( y >= areaPoint.get(3).y )return;
				}
				break;
				case 2:{
					if( x <= areaPoint.get(0).x )return;
					if( x <= areaPoint.get(3).x )return;
					if( y <= areaPoint.get(0).y )return;
					if( y <= areaPoint.get(1).y )return;
				}
				break;
				case 3:{
					if( x >= areaPoint.get(1).x )return;
					if( x >= areaPoint.get(2).x )return;
					if( y <= areaPoint.get(0).y )return;
					if( y <= areaPoint.get(1).y )return;
				}
				break;
			}
			if(x < 0 || y < 0 ||  x > view_w  || y > view_h ){
				return;
			}
			areaPoint.get(currentPoint).x = x;
			areaPoint.get(currentPoint).y = y;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					currentPoint = getSelectPoint((int)event.getX(),(int)event.getY() );
					movePoint((int)event.getX() , (int)event.getY() );
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:{
					movePoint((int)event.getX() ,(int)event.getY());
					invalidate();
				}
				break;
				default:
					break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);// 去除锯齿
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			// Only the outline is drawn, 4 pixels wide, so the video stays visible inside the
			// region.
			paint.setStrokeWidth(4);// 设置线宽

			Path path = new Path();
			path.setFillType(Path.FillType.WINDING);// 设置填充方式为winding
			path.moveTo(areaPoint.get(0).x, areaPoint.get(0).y);
			path.lineTo(areaPoint.get(1).x, areaPoint.get(1).y);
			path.lineTo(areaPoint.get(2).x,areaPoint.get(2).y);
			path.lineTo(areaPoint.get(3).x , areaPoint.get(3).y);
			path.lineTo(areaPoint.get(0).x , areaPoint.get(0).y);
			path.close();// 使这些点构成封闭的多边形
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public	void onClick(View view) {
		switch (view.getId()) {
			case R.id.textViewBack:
				finish();
				break;
			case R.id.textViewSave: {
				// Writes the converted corners into the Point objects of the list getIVSPoint()
				// returns.
				ArrayList<Point> videoPiont =  Device_safety_setting.getIVSPoint();
				areaView.drawSizeToVideoSize(videoPiont);

				finish();
			}
			break;
		}
	}

	private void releaseSleep() {
		wakeLock.release();
	}

	private void CloseSleep() {
		// Each call creates a new full wake lock and stores it in wakeLock, replacing the previous
		// one.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		// requestWindowFeature has to run before setContentView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Hands the new screen size to the video view; the containers are resized only by
		// adjVideoViewFrame.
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
