package standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the phone's microphone. Robolectric's AudioRecord hands out its samples at once;
 * a phone's read blocks until the microphone has them, so this one hands out silence at the
 * recording's own rate.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int rate;

    public Microphone(AudioRecord record) {
        rate = record.getSampleRate();
    }

    @Override
    public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
        try {
            Thread.sleep(len * 1000L / rate);
        } catch (InterruptedException e) {
            return 0;
        }
        return len;
    }
}
