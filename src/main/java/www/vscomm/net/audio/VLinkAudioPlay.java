package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * Plays 16-bit mono PCM at the rate given on the voice call stream. While it plays, the echo
 * canceller of the recorder it was given is on, so the far end does not hear itself.
 */
public class VLinkAudioPlay {
    private AudioTrack track;
    private AcousticEchoCanceler aec;
    private byte[] bytes = new byte[0];

    protected VLinkAudioPlay() {
    }

    public VLinkAudioPlay(int rate, VLinkAudioRecord record) {
        open(rate);
        setAec(record.mAec);
    }

    public synchronized void open(int rate) {
        if (track != null) track.release();
        int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate * 2 / 5), AudioTrack.MODE_STREAM);
    }

    public synchronized void setAec(AcousticEchoCanceler aec) {
        this.aec = aec;
    }

    public synchronized void play() {
        if (track == null) return;
        track.play();
        aecEnable(true);
    }

    /** Stops and forgets what was queued, so it is not heard when play() comes again. */
    public synchronized void pause() {
        if (track == null) return;
        track.pause();
        track.flush();
        aecEnable(false);
    }

    // The echo canceller belongs to the recorder, which may have released it already.
    private void aecEnable(boolean on) {
        try {
            if (aec != null) aec.setEnabled(on);
        } catch (IllegalStateException e) {
            aec = null;
        }
    }

    /** Queues n samples of pcm (as little-endian 16-bit bytes). */
    public synchronized void sendAudioSample(short[] pcm, int n) {
        if (track == null) return;
        if (bytes.length < 2 * n) bytes = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        writeBytes(bytes, 2 * n);
    }

    /** Queues len bytes of little-endian 16-bit samples. */
    protected synchronized void writeBytes(byte[] pcm, int len) {
        if (track != null) track.write(pcm, 0, len);
    }

    public synchronized void close() {
        if (track == null) return;
        aecEnable(false);
        track.stop();
        track.release();
        track = null;
    }
}
