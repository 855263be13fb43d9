/*
 * Bridges a GLSurfaceView to the native VLink2DGLES drawing calls. The view's surface callbacks
 * forward creation and size changes to it, and each frame draws the stored decoder handle only
 * while showEnable is true. Callers trigger a redraw through update, which asks the view to render
 * again.
 */
package www.vscomm.net.openes;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;


public class VLink2DGLFrameRenderer implements GLSurfaceView.Renderer {

	/**
	 * Starts false, and nothing in this class sets it true, so no frame is drawn until the owner
	 * enables it.
	 */
	public boolean showEnable;
	private int mVideoWidth, mVideoHeight;
	private int mDecoder, mScreenWidth, mScreenHeight;
	private GLSurfaceView mTargetSurface;
	private ByteBuffer yBuffer;
	private ByteBuffer uBuffer;
	private ByteBuffer vBuffer;

	public VLink2DGLFrameRenderer(final GLSurfaceView surface, final int decoder, int screen_width, int screen_height){
		mTargetSurface = surface;
		mScreenWidth = screen_width;
		mScreenHeight = screen_height;
		mDecoder = decoder;
	}

	public void update(final byte[] dy,final byte[] du,final byte[] dv) {
		mTargetSurface.requestRender();
	}

	public void update(int w, int h){
	}

	public void touchMoved(float dx, float dy){
	}
	
	public void updateState(int ReceiveCount){
	}
	
	public void setDrawMode(int mode){
	}
	
	/**
	 * showEnable is cleared before the native surface is destroyed, so any later onDrawFrame skips
	 * DrawFrame.
	 */
	public void SurfaceDestroy(){
		showEnable = (false);
		VLink2DGLES.SurfaceDestroy();
	}

    public void setRotate(float rotate) {
        VLink2DGLES.setRotate(rotate, 0, 0, 0);
    }
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		VLink2DGLES.SurfaceCreated(0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) { 
		VLink2DGLES.SurfaceChanged(width, height);
		Log.e("2DGLRenderer", "onSurfaceChanged w:" + width +" h:" + height);
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		// When showEnable is false, the frame is left untouched rather than cleared.
		if (showEnable == true) {
			VLink2DGLES.DrawFrame(mDecoder);
		}
	}
	
}
