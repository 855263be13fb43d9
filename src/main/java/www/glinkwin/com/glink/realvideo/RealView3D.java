package www.glinkwin.com.glink.realvideo;

import android.os.Bundle;

/**
 * RealView for a fisheye camera (lens of 180 degrees or more): the picture is shown in the 3D
 * mode of SYWRealVideoViewSSUDP2DGL.
 */
public class RealView3D extends RealView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView.UIhandelr.sendEmptyMessage(SYWRealVideoViewSSUDP2DGL.SHOW_3D_MODE);
	}
}
