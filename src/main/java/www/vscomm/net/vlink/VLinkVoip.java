/*
 * Runs two-way voice over the client link at 16 kHz. The constructor creates native decoder and
 * encoder contexts and registers a frame buffer for 0x11 packets with the VLinkClientRender. It
 * also switches audio to communication mode on the speakerphone and starts a record thread and a
 * play thread. The record thread encodes 320-sample microphone blocks behind a 5-byte header (byte
 * 5, then a sequence number) and sends them. The play thread decodes incoming packets of that
 * form, conceals short gaps and feeds the player. Both threads loop on the shared isExit, and
 * whichever finishes second frees the native contexts, the frame buffer and the recorder.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.json.JSONException;

import www.vscomm.net.audio.VLinkAudioPlay;
import www.vscomm.net.audio.VLinkAudioRecord;
import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkVoip {
    /*speech*/
    static final byte TAGID_CMD_START_VOICE = (byte) 0x19;
    static final byte TAGID_CMD_START_VOICEACK = (byte) 0x1a;
    static final byte TAGID_CMD_STOP_VOICE = (byte) 0x1b;
    static final byte TAGID_CMD_STOP_VOICEACK = (byte) 0x1c;

    static final byte VOIP_CODEC_TYPE_PCM = (byte) 0x01;
    static final byte VOIP_CODEC_TYPE_ILBC = (byte) 0x02;
    static final byte VOIP_CODEC_TYPE_ADPCM4 = (byte) 0x03;
    static final byte VOIP_CODEC_TYPE_ADPCM2 = (byte) 0x04;

    private VLinkClientRender clientRender;
    private VLinkAudioRecord arecord;
    private VLinkAudioPlay aplay;
    private VLinkFrameBuffer aFrame;
    private boolean isExit;
    private int recordEnable;
    private boolean voipFreed = false;
    /**
     * Native context handles from vlinkVoipCreate (0 for the decoder, 1 for the encoder), passed
     * to every native call.
     */
    private long mDecoder, mEncoder;
    private boolean speakEanbled = false;
    /**
     * Outgoing packet buffer reused for every send; voipid supplies the sequence number and rises
     * by one per packet.
     */
    private byte[] voipBuf = new byte[256];
    private int voipid = 0;

    public VLinkVoip(Context context, VLinkClientRender render) {
        clientRender = render;
        mDecoder = vlinkVoipCreate(0);
        mEncoder = vlinkVoipCreate(1);
        arecord = new VLinkAudioRecord(16000);
        aplay = new VLinkAudioPlay(16000, arecord);
        isExit = false;
        recordEnable = 0;
        aFrame = new VLinkFrameBuffer(80, new byte[]{0x11});
        clientRender.addFrameBuffer(aFrame);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Integer arithmetic sets the call volume to two-thirds of the maximum, rounded down: a
        // maximum of 7 gives 7/3*2 = 4.
        int set = max / 3 * 2;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, set, 0);
        // Both threads start at once. Until speakEnable(1), the play thread waits 80 ms per pass;
        // until microphoneEnable sets a nonzero flag, recorded blocks are discarded.
        voipPlay();
        voipRecord();
    }

    /**
     * Sends the start or stop command first. Playback resumes only when flags is 1 and the send
     * returns a positive value. flags 0 always pauses locally, whatever the send result, and the
     * method always returns 0.
     */
    public int speakEnable(int flags) {

        try {
            if (clientRender.sendJson(VLinkCommand.startRealAudio(flags)) > 0) {
                if (flags == 1) {
                    speakEanbled = true;
                    aplay.play();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (flags == 0) {
            speakEanbled = false;
            aplay.pause();
        }
        return 0;
    }

    /**
     * Only stores the flag that the record thread reads; it always returns false.
     */
    public boolean microphoneEnable(int flags) {
        recordEnable = flags;
        return false;
    }

    /**
     * Writes tagid at pos, len at pos+1, ORs the marker into the top bit of byte pos+2, and writes
     * seq at pos+3. It returns pos+5, the index just past the header.
     */
    public int vlinkMkHeader(byte[] voipBuf, int pos, byte tagid, short len, short seq, byte marker) {
        voipBuf[pos++] = tagid;
        JCType.short2byte(len, voipBuf, pos++);
        voipBuf[pos] |= (marker << 7);
        JCType.short2byte(seq, voipBuf, ++pos);
        return pos + 2;
    }

    /**
     * Encodes after offset 10 and always sends 168 bytes, whatever the encoder returns.
     */
    public void amrSendAudio(short[] samples) {

        voipBuf[0] = 5;
        JCType.int2byte(voipid++, voipBuf, 1);
        vlinkVoipEncoderShort(mEncoder, samples, 0, voipBuf, 10);
        clientRender.send((byte) 0x11, voipBuf, 168);
    }

    /**
     * Bytes 0 to 4 hold the value 5 and the sequence number. The encoded samples follow, and the
     * packet length sent is the encoder's result plus 5.
     */
    public void adpcmSendAudio(short[] samples) {

        voipBuf[0] = 5;
        JCType.int2byte(voipid++, voipBuf, 1);
        int len = vlinkVoipEncoderShort(mEncoder, samples, 0, voipBuf, 5);
        clientRender.send((byte) 0x11, voipBuf, len+5);
    }

    /**
     * plc_flags is passed to the native decoder; the play thread passes 2 for concealed packets
     * and 0 for real ones.
     */
    public int decoder(byte[] src, int src_offset, short[] dst, int dst_offset, int plc_flags) {
        return vlinkVoipDecoderShort(mDecoder, src, src_offset, dst, dst_offset, plc_flags);
    }

    public int decoder(byte[] src, int src_offset, byte[] dst, int dst_offset, int plc_flags) {
        return vlinkVoipDecoder(mDecoder, src, src_offset, dst, dst_offset, plc_flags);
    }

    public int decoderNoiseFilter(byte[] src, int src_offset, byte[] dst, int dst_offset, int plc_flags) {
        return vlinkVoipDecoderNoiseFilter(mDecoder, src, src_offset, dst, dst_offset, plc_flags);
    }

    public int encoder(byte[] pcm, byte[] adpcm) {
        return vlinkVoipEncoder(mEncoder, pcm, 0, adpcm, 0);
    }

    /**
     * This only sets the flag: both threads stop, and the last to finish frees the native
     * contexts.
     */
    public void destroy() {
        isExit = true;
    }

    /**
     * Each read is 320 samples, which is 20 ms at 16 kHz. If startRecord throws, isExit also stops
     * the play thread.
     */
    public void voipRecord() {
        isExit = false;
        new Thread() {
            public void run() {

                int len;
                int gainEnable = 50;
                short[] pcmSamples = new short[320];
                try {
                    arecord.startRecord();
                } catch (IllegalStateException e) {
                    isExit = true;
                }

                while (isExit == false) {
                    // While the microphone is off, blocks are still read and then discarded.
                    if (recordEnable == 0) {
                        arecord.read(pcmSamples);
                        // restart the fade-in once the microphone is enabled again
                        gainEnable = 50;
                        continue;
                    }
                    len = arecord.read(pcmSamples);
                    // Fade-in: the first 50 blocks after enabling are divided by 50, 49 and so on
                    // down to 1, about one second at 20 ms per block.
                    if (gainEnable > 0) {
                        for (int m = 0; m < len; m++) {
                            pcmSamples[m] = (short) (pcmSamples[m] / gainEnable);
                        }
                        gainEnable--;
                    }
                    adpcmSendAudio(pcmSamples);
                }
                Log.e("Voip", "run exit");
                // Under the lock, voipFreed marks the first thread to exit; the second one, when
                // neither uses them any more, closes the contexts.
                synchronized (VLinkVoip.this) {
                    if (voipFreed == false) {
                        voipFreed = true;
                    } else {
                        vlinkVoipClose(mDecoder);
                        vlinkVoipClose(mEncoder);
                        clientRender.removeFrameBuffer(aFrame);
                        arecord.destroy();
                    }
                }
                Log.e("Voip", "run exit ok");
            }
        }.start();
    }

    void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public void voipPlay() {
        new Thread() {
            public void run() {

                // Sized for 640 samples, but each decode is played as 320.
                short[] outPutSamples = new short[640];
                VLinkFrameBuffer.Frame frameInput = null;
                int expectSeq = 0, n;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                while (isExit == false) {

                    // While speaking is disabled, each pass waits 80 ms and calls drop on the
                    // buffer, then still goes on to take a frame.
                    if(speakEanbled == false){
                        delayms(80);
                        aFrame.drop();
                    }

                    // Calls drop when count() comes within 10 of size(), so the queue cannot keep
                    // growing.
                    if((aFrame.count() + 10) > aFrame.size()){
                        aFrame.drop();
                    }

                    if ((frameInput = aFrame.get()) == null) {
                        delayms(20);
                        continue;
                    }

                    // Only packets whose first byte is 5 are played; others are freed without
                    // decoding.
                    if (frameInput.buffer[0] == 5) {

                        n = JCType.byte2int(frameInput.buffer, 1);
                        // conceal up to 4 lost packets
                        if(expectSeq < n){
                            // Gaps of 1 to 4 packets are filled by decoding the current packet in
                            // concealment mode once per missing packet. With expectSeq 10 and n
                            // 13, three concealed blocks play before the real one; with n 20, none
                            // do.
                            int diff = n - expectSeq;
                            if(diff > 4) diff = 0;
                            for(;diff>0;diff--) {
                                decoder(frameInput.buffer, 5, outPutSamples, 0, 2);
                                aplay.sendAudioSample(outPutSamples, 320);
                            }
                        }
                        // A repeated or older n skips concealment and resets the expected value to
                        // n+1.
                        expectSeq = n+1;

                        decoder(frameInput.buffer, 5, outPutSamples, 0, 0);
                        aplay.sendAudioSample(outPutSamples, 320);
                    }
                    aFrame.free();
                }
                // Turning speaking off here also sends the stop command through the client render
                // and pauses the player before it is closed.
                speakEnable(0);
                aplay.close();
                synchronized (VLinkVoip.this) {
                    if (voipFreed == false) {
                        voipFreed = true;
                    } else {
                        vlinkVoipClose(mDecoder);
                        vlinkVoipClose(mEncoder);
                        clientRender.removeFrameBuffer(aFrame);
                        arecord.destroy();
                    }
                }
            }
        }.start();
    }

    private native long vlinkVoipCreate(int type);

    private native int vlinkVoipClose(long voip_ctx);

    private native int vlinkVoipEncoder(long voip_ctx, byte[] src, int src_offset, byte[] dst, int dst_offset);

    private native int vlinkVoipEncoderShort(long voip_ctx, short[] src, int src_offset, byte[] dst, int dst_offset);

    private native int vlinkVoipDecoder(long voip_ctx, byte[] src, int src_offset, byte[] dst, int dst_offset, int plc_flags);

    private native int vlinkVoipDecoderShort(long voip_ctx, byte[] src, int src_offset, short[] dst, int dst_offset, int plc_flags);

    private native int vlinkVoipDecoderNoiseFilter(long voip_ctx, byte[] src, int src_offset, byte[] dst, int dst_offset, int plc_flags);
}
