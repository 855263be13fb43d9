/*
 * Shows a decoded video stream on an OpenGL ES 2.0 surface and can record it to file. The
 * constructor starts a background thread that takes frames from the shared VLinkFrameBuffer and
 * passes them to the FFmpeg decoder, whose native pobj handle the VLink2DGLFrameRenderer also
 * holds. When recording is on, the same thread copies each frame into an SYWMediaRecord file under
 * the view's lock. Decoder results go to the parent Handler as need-key-frame, redraw and
 * size-change messages. When the surface is destroyed, isExit ends that thread, which then
 * releases the decoder and the AVI recorder.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.decoder.FFmpeg;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;

public class VLinkVideo2DView extends GLSurfaceView {
    /**
     * Message codes posted to parentHandle: a key frame is needed after a decode error, a picture
     * was decoded, or the video size changed.
     */
    public static final int MSG_NEED_IDR_FRAME = 16808003;
    public static final int MSG_ONDRAW = 16808001;
    public static final int MSG_VIEW_SIZE_CHANGE = 16808002;
    private VLink2DGLFrameRenderer glRender;
    private int screenWidth;
    private int screenHeight;
    private SurfaceHolder holder;
    private FFmpeg videoDecoder;
    private Handler parentHandle;
    private boolean isExit;
    private VLinkFrameBuffer vFrame;
    /**
     * Set when a frame id breaks the expected sequence or decoding fails; while it is set, frames
     * tagged 15 or 16 are skipped.
     */
    private boolean needKeyFrame;
    /**
     * Cleared by the first decoded picture, which triggers the one-time size report and turns
     * drawing on.
     */
    private boolean firstAdj;
    /**
     * fileRecorder and fileRecorderClose are synchronized, and the decoder thread writes inside
     * synchronized (this), so these two fields are only changed under the view's monitor.
     */
    private SYWMediaRecord fileRecord = null;
    private boolean isrecord = false;
    private VLinkAviRecord aviRecord;

    /**
     * The GL version must be set before init calls setRenderer. The decoder thread starts last,
     * once glRender and videoDecoder exist.
     */
    public VLinkVideo2DView(Context context, Handler handle, VLinkFrameBuffer vFrame, int screenWidth, int screenHeight) {
        super(context);
        this.vFrame = vFrame;
        this.isExit = false;
        this.needKeyFrame = true;
        this.firstAdj = true;
        parentHandle = handle;
        aviRecord = null;
        // 设置opengl版本为2.0
        setEGLContextClientVersion(2);
        // 初始化
        init(screenWidth, screenHeight);
        /* 开启解码线程 用来解码视频帧缓冲区 */
        vlinkStartDecoder();
    }

    public void setRotate(int angle) {
        glRender.setRotate(angle);
    }

    private void init(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The renderer gets the decoder's native pobj handle, so both work on the same native
        // decoder object.
        videoDecoder = new FFmpeg(1920, 1080);
        // 创建Renderer
        glRender = new VLink2DGLFrameRenderer(this, videoDecoder.pobj, screenWidth, screenHeight);
        // 设置Renderer
        setRenderer(glRender);
        holder = getHolder();
        holder.addCallback(this);

        /* 初始化界面大小 */
        glRender.update(screenWidth, screenHeight);
    }

    void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Replaces any open recorder with a new file and writes its header from a zeroed 512-byte
     * buffer. On a nonzero header result it returns false and isrecord stays false, so the decoder
     * thread records nothing.
     */
    public synchronized boolean fileRecorder(String filename) {
        byte codecName[] = new byte[512];
        isrecord = false;
        // Closing an already closed recorder does nothing.
        if (fileRecord != null) {
            fileRecord.Close();
        }
        fileRecord = new SYWMediaRecord(filename);
        if (fileRecord.writeHeader(codecName, 0, 512) != 0) {
            return false;
        }
        isrecord = true;
        return true;
    }

    public synchronized boolean fileRecorderClose() {
        isrecord = false;
        if (fileRecord != null) {
            fileRecord.Close();
        }
        return true;
    }

    public boolean isFileRecord() {
        return isrecord;
    }

    /**
     * Returns wall-clock milliseconds; ptsinc has no effect.
     */
    public long getCurrentTimes(int ptsinc) {
        return System.currentTimeMillis();
    }

    public void setShowEnable(boolean flags) {
        glRender.showEnable = flags;
    }

    private void vlinkStartDecoder() {
        new Thread() {
            public void run() {

                // prev_id is the id expected for the next frame. It counts up from 0 while ids
                // match and goes back to 0 after a frame with last > 0. For ids 0, 1, 2 with last
                // set on 2, it goes 1, 2, then 0. An id of 5 where 1 was expected resets it and
                // forces a wait for a key frame.
                int prev_id = 0, last = 0;
                byte tag;
                VLinkFrameBuffer.Frame f = null;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (isExit == false) {

                    // A null frame means nothing is queued, so the thread polls again after 20 ms.
                    // Each frame taken is released by vFrame.free() at the end of the pass,
                    // whether or not it was decoded.
                    f = vFrame.get();
                    if (f == null) {
                        delayms(20);
                        continue;
                    }
                    last = f.last;
                    tag = f.tag;
                    if(prev_id != f.id){
                        prev_id = 0;
                        needKeyFrame = true;
                    }else{
                        prev_id++;
                    }

                    if(last>0){
                        prev_id = 0;
                    }

                    // tag 14 can always be decoded; tags 15 and 16 are skipped until one has been
                    switch (tag) {
                        // There is no break after the check, so a 15 or 16 frame that arrives once
                        // needKeyFrame is clear falls through into the tag 14 decode path.
                        case 15:
                        case 16:
                            if (needKeyFrame == true) {
                                break;
                            }

                        case 14:
                            // Empty frames are neither decoded nor recorded.
                            if (f.size > 0) {
                                if (needKeyFrame == true) {
                                    needKeyFrame = false;
                                }
                                decoderFrameBuffer(f.buffer, 0, f.size);
                                // The recorder is written and replaced under the view's lock.
                                synchronized (VLinkVideo2DView.this) {
                                    if (fileRecord != null && isrecord == true) {
                                        // Tag 14 is written with type 3 and tags 15 and 16 with
                                        // type 4; the outer switch only lets these three tags
                                        // reach this point.
                                        int frameType = 0;
                                        switch(tag){
                                            case 14:
                                                frameType = 3;
                                                break;
                                            case 15:
                                            case 16:
                                                frameType = 4;
                                                break;
                                            default:
                                                frameType = 0;
                                                break;
                                        }
                                        // When the write returns -1, the recorder is closed and
                                        // dropped. isrecord stays true, but the null check stops
                                        // further writes until fileRecorder is called again.
                                        if (-1 == fileRecord.writeFrame(f.buffer, 0, f.size, frameType)) {
                                            fileRecord.Close();
                                            fileRecord = null;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    vFrame.free();
                }
                // Runs only after the loop sees isExit, so the decoder and the AVI recorder are
                // released on this thread after its last decode.
                videoDecoder.destroy();
                if (aviRecord != null) {
                    aviRecord.destroy();
                }
            }
        }.start();
    }

    /**
     * Maps the decoder's return value. -1 asks for a new key frame and notifies the parent; 2
     * reports a size change. 1 (a picture ready) turns drawing on the first time and posts
     * MSG_ONDRAW every time. Other values do nothing, and the method always returns 0.
     */
    private int decoderFrameBuffer(byte[] data, int offset, int size) {
        int ret;
        if ((ret = videoDecoder.decoder3(data, offset, size)) == -1) {
            needKeyFrame = true;
            if (parentHandle != null) {
                parentHandle.sendEmptyMessage(MSG_NEED_IDR_FRAME);
            }
        } else if (ret == 2) {
            viewAdjust(videoDecoder.videow, videoDecoder.videoh);
        } else if (ret == 1) {
            if (firstAdj == true) {
                firstAdj = false;
                viewAdjust(videoDecoder.videow, videoDecoder.videoh);
                setShowEnable(true);
            }
            if (parentHandle != null) {
                Message msg = parentHandle.obtainMessage();
                msg.arg1 = 0;
                msg.what = MSG_ONDRAW;
                parentHandle.sendMessage(msg);
            }
        }
        return 0;
    }

    /**
     * Copies the current decoded picture out as three planes and saves it as a JPEG at quality
     * 100. Returns false if getYUVFrame returns 0 or the file cannot be written.
     */
    public boolean snapShot(String filename) {
        int videow = videoDecoder.videow;
        int videoh = videoDecoder.videoh;
        byte yuvy[] = new byte[videow * videoh];
        byte yuvu[] = new byte[videow * videoh / 2];
        byte yuvv[] = new byte[videow * videoh / 2];

        if (videoDecoder.getYUVFrame(yuvy, yuvu, yuvv) == 0) {
            return false;
        }

        // interleave the chroma planes as V/U after the luma plane (NV21)
        byte yuv[] = new byte[videow * videoh + videow * videoh / 2];
        System.arraycopy(yuvy, 0, yuv, 0, yuvy.length);
        // j steps through the chroma area two bytes at a time while k indexes the planes, so w*h/4
        // samples of each plane are used. For a 4x2 frame, bytes 8 to 11 become V0 U0 V1 U1, and
        // the buffer holds 12 bytes.
        for (int j = 0, k = 0; j < yuvu.length; j += 2, k++) {
            yuv[j + videow * videoh] = yuvv[k];
            yuv[j + videow * videoh + 1] = yuvu[k];
        }

        YuvImage image = new YuvImage(yuv, ImageFormat.NV21, videow, videoh, null);
        Rect rect = new Rect(0, 0, videow, videoh);
        FileOutputStream fos;
        try {
            File file = new File(filename);
            file.createNewFile();
            fos = new FileOutputStream(file);
            image.compressToJpeg(rect, 100, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The AVI recorder is created on first use and reused by later opens; the decoder thread
     * destroys it when it exits.
     */
    public boolean recordOpen(String filename) {
        if (aviRecord == null) {
            aviRecord = new VLinkAviRecord(8192);
        }
        return aviRecord.open(filename);
    }

    /**
     * Returns false if no recording was ever opened.
     */
    public boolean recordClose() {
        if (aviRecord != null) {
            return aviRecord.close();
        }
        return false;
    }

    public void screenSizeChangeed(int w, int h) {
        viewAdjust(w, h);
    }

    /**
     * Does nothing after shutdown. The message carries the decoder's current videow and videoh in
     * arg1 and arg2, not the width and height passed in.
     */
    private void viewAdjust(int width, int height) {

        if (isExit == true) {
            return;
        }
        if (parentHandle != null) {
            Message msg = Message.obtain();
            msg.what = MSG_VIEW_SIZE_CHANGE;
            msg.arg1 = videoDecoder.videow;
            msg.arg2 = videoDecoder.videoh;
            parentHandle.sendMessage(msg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("surfaceDestroyed", "surfaceDestroyed");
        isExit = true;
        glRender.showEnable = false;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordClose();
        fileRecorderClose();
        glRender.SurfaceDestroy();
        super.surfaceDestroyed(holder);
    }
}
