package www.glinkwin.com.glink.AudioRecord;

import android.util.Log;

import www.glinkwin.com.glink.ssudp.SSUDPVoip;
import www.vscomm.net.audio.VLinkAudioRecord;

/**
 * The microphone of an SSUDP talk: startVoip reads it on its own thread and hands each 20 ms to
 * the SSUDPVoip, unless paused (paused, the microphone is still read, so no old sound is queued).
 */
public class SYWAudioRecord extends VLinkAudioRecord {
    private static final String TAG = "SYWAudioRecord";
    private volatile boolean paused = false;
    private volatile boolean exit = false;
    private Thread thread;

    public SYWAudioRecord(int rate) {
        super(rate);
    }

    public void startVoip(final SSUDPVoip voip) {
        thread = new Thread() {
            public void run() {
                short[] pcm = new short[SSUDPVoip.FRAME_SAMPLES];
                try {
                    startRecord();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "microphone: " + e);
                    exit = true;
                }
                while (!exit) {
                    int n = read(pcm);
                    if (n <= 0) break;
                    if (!paused) voip.sendAudio(pcm, n);
                }
                // The recorder is released by the thread that reads it.
                SYWAudioRecord.super.destroy();
            }
        };
        thread.start();
    }

    public void pause(boolean pause) {
        paused = pause;
    }

    @Override
    public void destroy() {
        exit = true;
        if (thread == null) super.destroy();
    }
}
