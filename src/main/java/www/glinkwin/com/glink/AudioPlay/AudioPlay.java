package www.glinkwin.com.glink.AudioPlay;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.vscomm.net.audio.VLinkAudioPlay;

/**
 * The loudspeaker of an SSUDP talk: one player for the app, made by getSingleton and opened at
 * the rate of the talk. destroy() closes it; the next getSingleton makes a new one.
 */
public class AudioPlay extends VLinkAudioPlay {
    private static AudioPlay singleton;

    private AudioPlay() {
    }

    public static synchronized AudioPlay getSingleton(SYWAudioRecord record) {
        if (singleton == null)
            singleton = new AudioPlay();
        singleton.setAec(record.mAec);
        return singleton;
    }

    public void sendAudio(short[] pcm, int n) {
        sendAudioSample(pcm, n);
    }

    /** len bytes of little-endian 16-bit samples. */
    public void sendAudio(byte[] pcm, int len) {
        writeBytes(pcm, len);
    }

    public void destroy() {
        synchronized (AudioPlay.class) {
            if (singleton == this) singleton = null;
        }
        close();
    }
}
