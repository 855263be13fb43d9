package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * The microphone as 16-bit mono PCM at the rate given, set up for talking (voice communication
 * source). mAec is the platform echo canceller on this recording, null where there is none; the
 * player turns it on while it plays.
 */
public class VLinkAudioRecord {
    public AcousticEchoCanceler mAec;
    private AudioRecord record;

    public VLinkAudioRecord(int rate) {
        int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // at least 200 ms of sound
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate * 2 / 5));
        if (AcousticEchoCanceler.isAvailable())
            mAec = AcousticEchoCanceler.create(record.getAudioSessionId());
    }

    /** Throws IllegalStateException when the microphone can't be opened (no permission). */
    public void startRecord() {
        record.startRecording();
    }

    /** Fills buf with the next samples; returns how many (negative on error). */
    public int read(short[] buf) {
        return record.read(buf, 0, buf.length);
    }

    public void destroy() {
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            record.stop();
        record.release();
        if (mAec != null) mAec.release();
    }
}
