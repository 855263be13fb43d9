/*
 * A GLSurfaceView that decodes a queued video stream with an FFmpeg decoder on its own worker
 * thread and draws it through VLink2DGLFrameRenderer. Callers push encoded frames with
 * inFrameBUffer, and the thread started by play() drains frameBuffer. Until a frame of type 3
 * arrives, the thread discards frames, then decodes one frame at most every 40 ms. Progress is
 * reported to the Handler set by setHandler as MSG_* messages. The internal handler switches
 * rendering on, and destroy() stops the loop, which then releases the decoder and sends MSG_STOP.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.RandomAccessFile;

import www.vscomm.net.decoder.FFmpeg;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;

public class SYWVideoView extends GLSurfaceView {

    public static final int MSG_PLAYING = 1;
    public static final int MSG_PAUSE = 2;
    public static final int MSG_STOP = 3;
    public static final int MSG_ERR = 4;
    public static final int MSG_NEW_FRAME = 5;
    public static final int MSG_VIDEO_SIZE_CHANGE = 6;
    public static final int MSG_SHOW_FRAME = 7;

    public int mScreenWidth = 0;
    public int mScreenHeight = 0;

    boolean isExit = false;

    FFmpeg mDecoder;
    private VLink2DGLFrameRenderer glRender;
    private Handler mHandler;
    /**
     * Filled by inFrameBUffer from outside and drained by the worker thread, which frees each
     * frame it takes (decoded or skipped) before the next get.
     */
    public SYWFrameBuffer frameBuffer = new SYWFrameBuffer(1024 * 160, 10);
    /**
     * While true, the worker drops every frame whose type is not 3; it is set at play start and
     * again when decoder3 returns -1.
     */
    private boolean findidr;
    private boolean resetDecoder = true;

    private int video_w = 0;
    private int video_h = 0;
    private RandomAccessFile fp = null;
    private int frameCnt = 0;
    private int framePos = 0;
    private boolean isDecodering = false;
    private boolean isPlaying = false;
    private boolean firstChange = true;
    /**
     * Time of the previous pacing check in decoderFrame, used only by the worker thread.
     */
    long currentTime = 0;
    private Handler handler;

    public SYWVideoView(Context context, DisplayMetrics metrics) {
        super(context);

        setEGLContextClientVersion(2);

        mDecoder = new FFmpeg(1280, 960);
        // The renderer gets the decoder's pobj handle and the screen size, and is sized to the
        // same 1280x960 as the decoder.
        glRender = new VLink2DGLFrameRenderer(this, mDecoder.pobj, metrics.widthPixels, metrics.heightPixels);
        glRender.update(1280, 960);
        setRenderer(glRender);

        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        // mHandler is still null at this point, so no size message goes out; later calls come from
        // decoder events.
        viewAdjust(mScreenWidth, mScreenHeight);

        holder = getHolder();
        holder.addCallback(this);

        // Message 0 is sent by the worker after each displayable frame and turns showEnable on in
        // this handler, unless destroy() has already run.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (isExit == false)
                            glRender.showEnable = true;
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // The worker starts as soon as the view is built, so frames queued before setHandler are
        // still decoded; only their messages are lost.
        play();
    }

    SurfaceHolder holder;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void viewAdjust(int width, int height) {
        if (isExit) return;
        // In portrait the height follows the video aspect: a width of 1080 with a 1280x960 video
        // gives 1080*960/1280 = 810. In landscape the given size is passed on unchanged.
        if (width <= height) {
            height = mDecoder.videoh * width / mDecoder.videow;
        }
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_VIDEO_SIZE_CHANGE;
            msg.arg1 = width;
            msg.arg2 = height;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Does not wait for the worker, which sees isExit at its next loop check, then destroys the
     * decoder and sends MSG_STOP.
     */
    public void destroy() {
        glRender.showEnable = false;

        isExit = true;
    }

    void decoderInit() {
        video_w = 0;
        video_h = 0;
        findidr = true;
    }

    void resetDecoder() {
        resetDecoder = true;
    }

    private void sendmsg(int what) {
        if (mHandler != null)
            mHandler.sendEmptyMessage(what);
    }

    public boolean inFrameBUffer(byte[] frame, int off, int len, long time, int type) {
        return frameBuffer.in(frame, off, len, time, type);
    }

    private int play() {
        findidr = true;
        sendmsg(MSG_PLAYING);

        Thread t = new Thread() {
            @Override
            public void run() {
                isDecodering = true;
                isPlaying = true;
                while (isExit == false && isPlaying) {
                    SYWFrameBuffer.Frame frame = frameBuffer.get();
                    // No frame is queued yet, so the thread polls again after 20 ms.
                    if (frame == null) {
                        delayms(20);
                        continue;
                    }
                    if (findidr) {
                        if (frame.type != 3) {
                            frameBuffer.free();
                            continue;
                        } else
                            findidr = false;
                    }
                    decoderFrame(frame.buffer, 0, frame.data_lens);
                    if (mHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SHOW_FRAME;
                        // The frame's long timestamp is narrowed to int to fit arg1.
                        msg.arg1 = (int) frame.date;
                        mHandler.sendMessage(msg);
                    }

                    frameBuffer.free();
                }
                isDecodering = false;
                // The decoder is released on the worker after the loop, so no decode call can
                // still be running on it.
                mDecoder.destroy();
                sendmsg(MSG_STOP);
            }
        };
        t.start();
        return 0;
    }

    private int decoderFrame(byte[] frame, int offset, int len) {
        int err = mDecoder.decoder3(frame, offset, len);
        // A return of -1 makes the worker wait for a type-3 frame again. A return of 2 re-sends
        // the layout size. A return of 1 enables display.
        if (err == -1) {
            findidr = true;
        } else if (err == 2) {
            // video size changed
            viewAdjust(mScreenWidth, mScreenHeight);
        } else if (err == 1) {
            // frame ready to display
            if (findidr) {
                findidr = false;
                viewAdjust(mScreenWidth, mScreenHeight);
            }
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }

        // limit to one frame every 40 ms
        {
            long now = System.currentTimeMillis();
            long time = now - currentTime;
            currentTime = now;
            // Pads each pass to 40 ms: if 15 ms passed since the last frame, the thread sleeps 25
            // ms, which caps playback near 25 frames per second.
            if (time < 40) {
                delayms(40 - (int) time);
            }
        }
        return 0;
    }

    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
