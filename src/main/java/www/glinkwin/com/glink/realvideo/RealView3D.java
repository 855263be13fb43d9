package www.glinkwin.com.glink.realvideo;

import android.os.Bundle;
import android.view.MotionEvent;

/**
 * RealView for a fisheye camera (lens of 180 degrees or more): the picture is shown in the 3D
 * mode of SYWRealVideoViewSSUDP2DGL, and a drag also turns that 3D view.
 */
public class RealView3D extends RealView {
	private float lastX, lastY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView.UIhandelr.sendEmptyMessage(SYWRealVideoViewSSUDP2DGL.SHOW_3D_MODE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mView.touchMoved(event.getX() - lastX, event.getY() - lastY);
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return super.onTouchEvent(event);
	}
}
