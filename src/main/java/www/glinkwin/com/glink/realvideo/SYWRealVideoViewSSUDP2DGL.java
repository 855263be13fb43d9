/*
 * Shows live video from an SSUDPClient on an OpenGL surface and plays its voice channel. The
 * client's stream listener copies video packets of types 0x0e to 0x10 into a SYWFrameBuffer. A
 * background thread takes them out, optionally writes them to a SYWMediaRecord, and decodes them
 * with FFmpeg, whose output VLink2DGLFrameRenderer draws. Each decoded frame posts message 0 to
 * UIhandelr, which turns drawing on. Voice packets on channel 0 are decoded by SSUDPVoip and
 * played through AudioPlay when audio is enabled. surfaceDestroyed sets isExit, which ends the
 * listeners, the decoder thread and the audio.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;
import www.vscomm.net.decoder.FFmpeg;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;

public class SYWRealVideoViewSSUDP2DGL extends GLSurfaceView {
    /**
     * Message codes; message() passes the two draw-mode values unchanged to glRender.setDrawMode.
     */
    public static final int SHOW_3D_MODE = 25726978;
    public static final int SHOW_ORG_MODE = 25726979;
    public static final int TOUCH_MOVE = 25726980;
    private Handler data_handler;
    private int decoderFrameCnt;
    FFmpeg mDecoder;
    private VLink2DGLFrameRenderer glRender;
    public Handler UIhandelr;
    SurfaceHolder holder;

    public int mScreenHeight;
    public int mScreenWidth;
    private int showFrameCnt;
    private boolean showVideo;
    public SYWFrameBuffer frameBuffer;

    private SSUDPVoip voip;
    private SSUDPClient mClient;
    private Rect mRectDes;
    private Rect mRectSrc;

    RelativeLayout mLayout;
    /**
     * Set only in surfaceDestroyed and never cleared; the listeners, the decoder loop, message()
     * and viewAdjust all stop working once it is true.
     */
    boolean isExit = false;
    private Handler mParentHandler;


    private byte[] pcmbuf = new byte[3072];
    private SYWAudioRecord audioRecord;
    /**
     * Receives the PCM samples from voip.Decoder and is reused for every voice packet.
     */
    private short[] spcmbuf = new short[1024];
    private AudioPlay audioPlay;
    private boolean isrecord = false;
    private SYWMediaRecord fileRecord = null;

    /**
     * Dispatches each received stream on its type byte; a type other than a door report or one of
     * the three video types is ignored.
     */
    private SSUDPClient.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClient.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved() {
            if(isExit){
                return;
            }
            switch (mClient.stream.type) {
                // door state report, forwarded to the parent handler
                case (byte) 0x80:
                    if (mParentHandler != null) {
                        // The reply is always 19 bytes, and the payload is read from offset 4.
                        // copyLen is capped by stream length minus one, by 19 and by the bytes
                        // after offset 4. For example, length 10 copies 9 bytes and leaves the
                        // rest zero. With length 1 or less nothing is copied, but the zero buffer
                        // is still sent.
                        byte[] buf = new byte[19];
                        int copyLen = Math.min(mClient.stream.length - 1, buf.length);
                        copyLen = Math.min(copyLen, mClient.stream.buffer.length - 4);
                        if (copyLen > 0) {
                            System.arraycopy(mClient.stream.buffer, 4, buf, 0, copyLen);
                        }
                        Message message = Message.obtain();
                        message.what = 0;
                        Bundle data = new Bundle();
                        data.putByteArray("DOOR_READ", buf);
                        message.setData(data);
                        mParentHandler.sendMessage(message);
                    }
                    break;
                case 0x0e:
                case 0x0f:
                case 0x10:
                    // The frame is stored with its 4-byte header, hence length + 4, and tagged
                    // with its type for the decoder thread. While the buffer refuses it, this
                    // retries every 20 ms until accepted or exit, so this call blocks rather than
                    // dropping the frame.
                    if (mClient.stream.length > 0) {
                        while (!isExit) {
                            if(frameBuffer.in(mClient.stream.buffer, 0, mClient.stream.length + 4, 0, mClient.stream.type))
                                break;
                            delayms(20);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private boolean audioEnable = true;
    private SSUDPClient.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClient.OnChannelRecvedListener() {
        @Override
        public void OnChannelRecved() {
            // Only channel 0 carries voice here; len is the sample count written into spcmbuf, and
            // nothing is played when it is zero or negative.
            if (mClient.packet.channel == 0 && audioEnable) {
                int len = voip.Decoder(mClient.packet.buffer, mClient.packet.length, spcmbuf);
                if (len > 0)
                    audioPlay.sendAudio(spcmbuf, len);
            }
        }
    };
    /**
     * True while waiting for a type 0x0e frame; while it is true the decoder thread skips 0x0f and
     * 0x10 frames. It is set again when decoding fails.
     */
    private Boolean findidr;
    private boolean isProtrait;

    public SYWRealVideoViewSSUDP2DGL(Context context,Handler parentHandler, SSUDPClient mClient, int screen_width, int screen_height) {
        super(context);
        mParentHandler = parentHandler;
        init(mClient, screen_width, screen_height);
    }

    /**
     * audioEnable must be assigned before init because init reads it; the first constructor keeps
     * its field default of true. A device rotate value of 1 turns the picture 180 degrees.
     */
    public SYWRealVideoViewSSUDP2DGL(Context context, Handler parentHandler, SSUDPClient mClient, int screen_width, int screen_height, boolean isProtrait, boolean audioEnable) {
        super(context);
        mParentHandler = parentHandler;
        this.isProtrait = isProtrait;
        this.audioEnable = audioEnable;
        init(mClient, screen_width, screen_height);
        if (this.mClient.device.rotate == 1)
            setRotate(180.0f);
        else setRotate(0);
    }

    public void setHandler(Handler handler) {
        mParentHandler = handler;
    }

    private void init(SSUDPClient mClient, int screen_width, int screen_height) {
        isrecord = false;
        fileRecord = null;
        decoderFrameCnt = 0;
        showFrameCnt = 0;
        showVideo = false;
        // Created before the listeners are registered, since the stream listener writes into it at
        // once.
        frameBuffer = new SYWFrameBuffer(200 * 1024, 10);

        // The recorder starts paused, so the microphone stays silent until enableMicrophone(true);
        // the player is given the recorder's echo canceller.
        if (audioEnable) {
            voip = new SSUDPVoip(mClient);
            audioRecord = new SYWAudioRecord(8000);
            audioRecord.startVoip(voip);
            audioRecord.pause(true);

            audioPlay = AudioPlay.getSingleton(audioRecord);
            audioPlay.open(8000);
            audioPlay.setAec(audioRecord.mAec);
            audioPlay.play();

            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audio.setMode(0);    //关键代码，切换成普通音频模式，声音就会通过扬声器播出
            audio.setSpeakerphoneOn(true);
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);  //设置为最大音量。
        }

        setEGLContextClientVersion(2);
        // Decoder and renderer start at 1280x960; the real video size reaches the parent later
        // through viewAdjust.
        mDecoder = new FFmpeg(1280, 960);
        glRender = new VLink2DGLFrameRenderer(this, mDecoder.pobj, screen_width, screen_height);
        glRender.update(1280,960);
        setRenderer(glRender);
        this.mClient = mClient;
        mScreenWidth = screen_width;
        mScreenHeight = screen_height;

        holder = getHolder();
        // Registers this view for surface callbacks, which is how surfaceDestroyed gets called.
        holder.addCallback(this);


        findidr = true;
        // Handles no message code; every message falls to the empty default.
        data_handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
        UIhandelr = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                message(msg);
            }
        };
        // Listeners are added and the decoder thread started before realVideoStart, so the first
        // incoming stream already has a consumer.
        mClient.addOnStreamRecvedListener(mOnStreamRecvedListener);
        mClient.addOnChannelRecvedListener(mOnChannelRecvedListener);
        startDecoder();
        mClient.realVideoStart();
    }

    /**
     * what 0 comes from decoderFrameBuffer after a decoded frame. It enables drawing and counts
     * the frame, unless the view is exiting.
     */
    private void message(Message msg) {
        switch (msg.what) {
            case 0:
                if(isExit == true)
                    break;
                glRender.showEnable = true;
                decoderFrameCnt++;
                showVideo = true;
                break;
            case SHOW_3D_MODE:
            case SHOW_ORG_MODE:
                glRender.setDrawMode(msg.what);
                break;
            default:
                break;
        }
    }

    public void touchMoved(float x, float y) {
        glRender.touchMoved(x, y);
    }

    public void setRotate(float rotate) {
        glRender.setRotate(rotate);
    }

    public void screenSizeChangeed(int sw, int sh) {
        viewAdjust(sw,sh);
    }

    /**
     * Shares the view's lock with the decoder thread, so a frame write never sees a half-replaced
     * recorder. The 512-byte header is all zeros. If writeHeader returns non-zero, this returns
     * false with isrecord left false, so no frames are written.
     */
    public synchronized boolean fileRecorder(String filename) {
        byte[] head_buffer = new byte[512];
        isrecord = false;
        // Closing an already closed recorder does nothing.
        if (fileRecord != null)
            fileRecord.Close();
        fileRecord = new SYWMediaRecord(filename);
        int ret = fileRecord.writeHeader(head_buffer, 0, 512);
        if (ret != 0)
            return false;
        isrecord = true;

        return true;
    }

    /**
     * Leaves fileRecord in place; a later fileRecorder call closes it again.
     */
    public synchronized boolean fileRecorderClose() {
        isrecord = false;
        if (fileRecord != null)
            fileRecord.Close();
        return true;
    }

    public boolean isFileRecord() {
        return isrecord;
    }

    void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Consumer loop: polls frameBuffer every 10 ms when empty, and frees each frame it took
     * whether or not it was decoded.
     */
    private void startDecoder() {
        findidr = true;
        new Thread() {
            public void run() {
                while (isExit == false) {
                    SYWFrameBuffer.Frame SYWframe = frameBuffer.get();
                    if (SYWframe != null) {
                        switch (SYWframe.type) {
                            // 0x0f and 0x10 fall through to the 0x0e branch only once findidr is
                            // false; until then they are dropped.
                            case 0x0f:
                            case 0x10:
                                if(findidr == true)
                                    break;
                            case 0x0e:
                                if (SYWframe.data_lens > 0) {

                                    // The recorder is written and replaced under the view's lock.
                                    synchronized (SYWRealVideoViewSSUDP2DGL.this) {
                                        if(fileRecord != null && isrecord == true){
                                            int t = 0;
                                            // Maps the frame type to the recorder's type: 14 to 3,
                                            // 15 to 4, and 16 to 0 through the default.
                                            switch (SYWframe.type){
                                                case 14:
                                                    t = 3;
                                                    break;
                                                case 15:
                                                    t = 4;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Offset 4 and length minus 4 strip the header added
                                            // by the stream listener. When the write returns -1
                                            // the recorder is closed and set to null, so later
                                            // frames skip recording.
                                            if (-1 == fileRecord.writeFrame(SYWframe.buffer, 4, SYWframe.data_lens - 4, t)) {
                                                fileRecord.Close();
                                                fileRecord = null;
                                            }
                                        }
                                    }

                                    // Any 0x0e frame with data clears findidr, even if decoding it
                                    // then fails and sets it again.
                                    findidr = false;
                                    decoderFrameBuffer(SYWframe.buffer,4,SYWframe.data_lens - 4);
                                }
                                break;
                            default:
                                break;
                        }
                        frameBuffer.free();
                    }else {
                        delayms(10);
                    }
                }
                // The decoder is destroyed by this thread only after isExit ends the loop, so it
                // is never freed while a decode is running.
                mDecoder.destroy();
            }
        }.start();
    }
    /**
     * The voip token is synced before the recorder is unpaused; without audio this does nothing.
     */
    public void enableMicrophone(boolean on){
        if(audioEnable){
            if(on) {
                voip.syncVoipTokenid();
                audioRecord.pause(false);
            }
            else audioRecord.pause(true);
        }
    }
    public void enableVoice(boolean on){
        // Without audio there is no voip to switch, as in enableMicrophone.
        if(audioEnable)
            voip.setRemoteAudioEnable(on);
    }

    /**
     * isExit is set first so the listeners and decoder loop stop taking data, then the listeners
     * are removed and the stream is stopped. The 100 ms pause gives those loops, which check
     * isExit every 10 to 20 ms, time to notice it before the renderer surface is released.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        glRender.showEnable = false;
        isExit = true;
        mClient.removeOnStreamRecvedListener(mOnStreamRecvedListener);
        mClient.removeOnChannelRecvedListener(mOnChannelRecvedListener);
        mClient.realVideoStop();
        if (audioEnable) {
            voip.setRemoteAudioEnable(false);
            audioRecord.destroy();
            audioPlay.destroy();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        glRender.SurfaceDestroy();
        super.surfaceDestroyed(holder);
    }

    /**
     * The arguments are not used; the parent receives what 1 with the decoder's current width in
     * arg1 and height in arg2.
     */
    public void viewAdjust(int viewWidth,int viewHeight) {
        if(isExit == true)
            return;
        if(mParentHandler != null){
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = mDecoder.videow;
            msg.arg2 = mDecoder.videoh;
            mParentHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private boolean firstAdj = false;

    /**
     * decoder3 results: -1 makes the thread wait for a new 0x0e frame, 2 reports a size change to
     * the parent, 1 means a frame is ready and posts message 0. The return value is always 0.
     */
    private int decoderFrameBuffer(byte[] buf,int st,int len) {
        int ret = mDecoder.decoder3(buf,st,len);
        if(ret == -1)
        {
            findidr = true;
        }else if(ret == 2)
        {
            viewAdjust(mDecoder.videow,mDecoder.videoh);
        }
        else if(ret == 1){
            if(firstAdj) {
                firstAdj = false;
                viewAdjust(mDecoder.videow,mDecoder.videoh);
            }
            if (null != UIhandelr) {
                Message m = UIhandelr.obtainMessage();
                m.arg1 = 0;
                m.what = 0;
                UIhandelr.sendMessage(m);
            }
        }
        return 0;
    }

    void SaveImage(String fileString) {
        // Builds an NV21 JPEG from the last decoded frame. At 1280x960, Y is 1228800 bytes, pU and
        // pV are 614400 each, and videosize is 1843200. The loop steps i by 2 over pU.length, so
        // it writes 614400 bytes, 307200 V/U pairs, filling buf exactly after Y.
        int videosize = mDecoder.videoh * mDecoder.videow + mDecoder.videoh * mDecoder.videow / 2;
        byte[] pY = new byte[mDecoder.videoh * mDecoder.videow];
        byte[] pU = new byte[mDecoder.videoh * mDecoder.videow / 2];
        byte[] pV = new byte[mDecoder.videoh * mDecoder.videow / 2];
        int ret = mDecoder.getYUVFrame(pY, pU, pV);
        // A result of 0 means no frame was returned, and nothing is written.
        if (ret == 0){
            return;
        }
        byte[] buf = new byte[videosize];
        System.arraycopy(pY, 0, buf, 0, pY.length);
        int i = 0;
        int j = 0;
        // interleave V and U after the Y plane (NV21 layout)
        for (i = 0, j = 0; i < pU.length; i+=2,j++) {
            buf[pY.length + i + 0] = pV[j];
            buf[pY.length + i + 1] = pU[j];
        }
        YuvImage image = new YuvImage(buf, ImageFormat.NV21, mDecoder.videow, mDecoder.videoh, null);
        Rect rect = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
        try {
            File newFile = new File(fileString);
            newFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(newFile);
            // Quality 100 on the full frame; an IOException is ignored, so a failed save leaves no
            // sign.
            image.compressToJpeg(rect, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {

        }
        return;
    }
}
