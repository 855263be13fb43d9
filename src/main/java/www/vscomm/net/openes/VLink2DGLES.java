package www.vscomm.net.openes;

import android.opengl.GLES20;

/**
 * Stand-in for the maker's native GL ES 2 picture drawer, which can't be had (GL drawing is not
 * rebuilt): it clears the surface to black on each frame and draws no picture, so there is no
 * rotation to apply either. Photos and recordings don't need it: they take the picture from the
 * decoder (FFmpeg.getYUVFrame).
 */
public class VLink2DGLES {

    public static void SurfaceCreated(int mode) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    public static void SurfaceChanged(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
    }

    public static void DrawFrame(int decoder) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void SurfaceDestroy() {
    }

    public static void setRotate(float angle, int x, int y, int z) {
    }
}
