/*
 * Plays the file path passed in the "fileName" extra in a VideoView, with jump, step and
 * play/pause buttons plus a SeekBar. When the video is prepared, the bar's maximum becomes the
 * duration in milliseconds. A runnable then copies the playback position onto the bar every second
 * until onDestroy removes it. Dragging the bar seeks and resumes playback, and tapping the video
 * toggles play and pause, just like the on_off button.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

import www.calimet.com.calimet.R;

public class VideoViewIntent extends Activity implements View.OnClickListener {
    private Button btnToHead, btnStepBack, btnPlayPause, btnStepForward, btnToEnd;
    private SeekBar seekbar;
    private VideoView vid;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.videoview);
        btnToHead = (Button) this.findViewById(R.id.toHead);
        btnStepBack = (Button) this.findViewById(R.id.ffleft);
        btnPlayPause = (Button) this.findViewById(R.id.on_off);
        btnStepForward = (Button) this.findViewById(R.id.ffright);
        btnToEnd = (Button) this.findViewById(R.id.toEnd);
        btnToHead.setOnClickListener(VideoViewIntent.this);
        btnStepBack.setOnClickListener(VideoViewIntent.this);
        btnPlayPause.setOnClickListener(VideoViewIntent.this);
        btnStepForward.setOnClickListener(VideoViewIntent.this);
        btnToEnd.setOnClickListener(VideoViewIntent.this);

        vid = (VideoView) this.findViewById(R.id.video);
        seekbar = (SeekBar) this.findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(seekbarChangeListener);

        String fileName = getIntent().getStringExtra("fileName");
        vid.setVideoPath(fileName);
        vid.requestFocus();
        vid.setOnClickListener(onClickListener);

        vid.setOnPreparedListener(preparedListener);
        // VideoView starts playback once the file is prepared, so calling start right after
        // setVideoPath is enough.
        vid.start();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toHead: {
                vid.seekTo(0);
                break;
            }
            case R.id.toEnd: {
                vid.seekTo(vid.getDuration());
                break;
            }
            case R.id.ffright: {
                // Steps 50 ms forward, for example from 10000 ms to 10050 ms.
                vid.seekTo(vid.getCurrentPosition() + 50);
                break;
            }
            case R.id.ffleft: {
                // Steps 50 ms back, for example from 10000 ms to 9950 ms.
                vid.seekTo(vid.getCurrentPosition() - 50);
                break;
            }
            case R.id.on_off: {
                if (vid.isPlaying()) {
                    vid.pause();
                } else {
                    vid.start();
                }
            }
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Duration and position are both in milliseconds, so the bar's progress maps
            // one-to-one onto playback time. A 60000 ms clip gives a range of 0 to 60000.
            seekbar.setMax(vid.getDuration());
            // Starts the refresh cycle only after preparation, when the duration and position are
            // meaningful.
            seekbar.postDelayed(onEverySecond, 1000);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // setProgress from the refresh runnable also triggers this callback with fromUser
            // false. Without this check the video would seek to its own position every second.
            if (fromUser) {
                vid.seekTo(progress);
                vid.start();
                // Posts an immediate refresh so the bar shows the new position without waiting for
                // the next tick.
                seekbar.postDelayed(onEverySecond, 0);
            }
        }
    };

    /**
     * Reposts itself every 1000 ms, so it keeps running until removeCallbacks is called in
     * onDestroy.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (seekbar != null) {
                seekbar.setProgress(vid.getCurrentPosition());
            }

            seekbar.postDelayed(onEverySecond, 1000);
        }
    };

    @Override
    protected void onDestroy() {
        // The refresh ends with the screen.
        seekbar.removeCallbacks(onEverySecond);
        super.onDestroy();
    }

    /**
     * Attached to the video surface itself, so a tap anywhere on the picture toggles between play
     * and pause.
     */
    private Button.OnClickListener onClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (vid.isPlaying()) {
                vid.pause();
            } else {
                vid.start();
            }
        }
    };
}
