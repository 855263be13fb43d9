/*
 * Plays a saved recording through a reader thread and the view, which share one Handler created on
 * the main thread. onCreate builds the view, gives it the handler and then starts readFrames. The
 * thread parses the file with SYWMediaRecord and pushes each frame into the view, timed from the
 * first frame, retrying every 20 ms while the view refuses it. Later screen changes happen in
 * messageProcess on the main thread: the view's size and frame messages resize the picture and
 * move the clock, and the thread's end and error messages change the status line. onDestroy sets
 * isExit, which ends the thread at its next check.
 */
package www.glinkwin.com.glink.AviFileVideo;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.SYWMedia.SYWVideoView;

/**
 * Plays one recording that SYWMediaRecord wrote (Intent extra "fileName", its path) once, with
 * SYWVideoView: a thread reads the frames and queues them, the view decodes them at 25 a second.
 * The line under the picture shows the time into the recording.
 */
public class AviFilePlayer extends Activity implements View.OnClickListener {
    /**
     * Posted by the reader thread; they are handled in the same switch as the view's own message
     * codes.
     */
    private static final int MSG_END = 100;
    private static final int MSG_ERROR = 101;

    private SYWVideoView videoView;
    private TextView tvTime;
    /**
     * Volatile because onDestroy writes it on the main thread while the reader thread polls it in
     * both of its loops.
     */
    private volatile boolean isExit = false;
    /**
     * Read and written only in messageProcess, on the main thread, so it needs no volatile.
     */
    private boolean ended = false;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avi_file_player);
        findViewById(R.id.avi_title_bar).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.avi_back).setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.avi_time);
        // String.valueOf keeps the title line from throwing when the extra is missing.
        String fileName = getIntent().getStringExtra("fileName");
        ((TextView) findViewById(R.id.avi_title)).setText(new File(String.valueOf(fileName)).getName());

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        videoView = new SYWVideoView(this, dm);
        videoView.setHandler(handler);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout) findViewById(R.id.avi_video)).addView(videoView, lp);
        // Started only after videoView exists, since the thread pushes frames into it at once.
        readFrames(fileName);
    }

    private void messageProcess(Message msg) {
        switch (msg.what) {
            case SYWVideoView.MSG_VIDEO_SIZE_CHANGE: {
                // arg1 and arg2 are the width and height the view asks for; the view is kept
                // centred in its container.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(msg.arg1, msg.arg2);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(lp);
                break;
            }
            // Example: arg1 = 75500 gives 75500 / 60000 = 1 minute and 75500 / 1000 % 60 = 15
            // seconds, shown as "01:15".
            case SYWVideoView.MSG_SHOW_FRAME:
                // arg1: milliseconds into the recording; frames still queued at the end keep the note
                tvTime.setText(String.format("%02d:%02d", msg.arg1 / 60000, msg.arg1 / 1000 % 60)
                        + (ended ? "  " + getString(R.string.media_play_end) : ""));
                break;
            // Comes when the last frame has been queued, not when it has been shown, so later
            // frame messages overwrite this text and add the note again through ended.
            case MSG_END:
                ended = true;
                tvTime.append("  " + getString(R.string.media_play_end));
                break;
            case MSG_ERROR:
                tvTime.setText(getString(R.string.media_open_failed));
                break;
            default:
                break;
        }
    }

    /** Queues the frames of the file in order, waiting while the view's queue is full. */
    private void readFrames(final String fileName) {
        new Thread() {
            public void run() {
                // try-with-resources closes the file on the normal end, on an exit and on a
                // failure.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
                    SYWMediaRecord.readHeader(in);
                    SYWFrameBuffer.Frame f = new SYWFrameBuffer.Frame();
                    // Frame times are made relative to the first frame so the clock starts at
                    // zero; dates 5000 and 5040 become 0 and 40.
                    long first = -1;
                    while (!isExit && SYWMediaRecord.readFrame(in, f)) {
                        if (first < 0) first = f.date;
                        // A false return leaves the frame unqueued; the same frame is offered
                        // again every 20 ms until it is taken or isExit is set.
                        while (!isExit && !videoView.inFrameBUffer(f.buffer, 0, f.data_lens, f.date - first, f.type))
                            Thread.sleep(20);
                    }
                    // Also sent when onDestroy stopped the loop early.
                    handler.sendEmptyMessage(MSG_END);
                } catch (IOException | InterruptedException e) {
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.avi_back)
            finish();
    }

    @Override
    protected void onDestroy() {
        // Set before the view is destroyed so the reader stops offering frames to it.
        isExit = true;
        videoView.destroy();
        super.onDestroy();
    }
}
