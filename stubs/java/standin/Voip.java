package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the voice codec of libssudp (the natives of VLinkVoip): IMA ADPCM, 4 bits a
 * sample, on frames of 320 samples (20 ms at 16 kHz, the size VLinkVoip reads and plays). An
 * encoded frame is 164 bytes: the coder's state at the start of the frame (predicted sample,
 * int16 little-endian; step index; one zero byte), so that each frame decodes on its own, then
 * 160 bytes of 4-bit codes, low nibble first. It fits VLinkVoip's 256-byte packet behind its
 * 5-byte header.
 *
 * Decoding with plc != 0 conceals a lost frame: it plays the last decoded frame again at half
 * the level, without reading the input.
 */
public final class Voip {
    private Voip() {
    }

    public static final int FRAME_SAMPLES = 320;
    public static final int FRAME_BYTES = 4 + FRAME_SAMPLES / 2;

    private static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767
    };
    private static final int[] INDEX_STEP = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** One coder: the encoder's running state, the decoder's last frame (for concealment). */
    private static final class Codec {
        int predicted;
        int index;
        final short[] last = new short[FRAME_SAMPLES];
    }

    private static final Map<Long, Codec> codecs = new HashMap<>();
    private static long nextId = 1;

    private static synchronized Codec codec(long ctx) {
        return codecs.get(ctx);
    }

    /** type 0 a decoder, 1 an encoder: the handle, 0 on failure. */
    public static synchronized long create(int type) {
        if (type != 0 && type != 1)
            return 0;
        long id = nextId++;
        codecs.put(id, new Codec());
        return id;
    }

    public static synchronized int close(long ctx) {
        return codecs.remove(ctx) == null ? -1 : 0;
    }

    /** Encodes 320 samples from src[srcOff] (zeros past its end): the encoded byte count, or -1. */
    public static int encode(long ctx, short[] src, int srcOff, byte[] dst, int dstOff) {
        Codec c = codec(ctx);
        if (c == null || srcOff < 0 || dstOff < 0 || dst.length - dstOff < FRAME_BYTES)
            return -1;
        synchronized (c) {
            dst[dstOff] = (byte) c.predicted;
            dst[dstOff + 1] = (byte) (c.predicted >> 8);
            dst[dstOff + 2] = (byte) c.index;
            dst[dstOff + 3] = 0;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                int s = srcOff + i < src.length ? src[srcOff + i] : 0;
                int code = encodeSample(c, s);
                int at = dstOff + 4 + i / 2;
                if ((i & 1) == 0)
                    dst[at] = (byte) code;
                else
                    dst[at] |= (byte) (code << 4);
            }
        }
        return FRAME_BYTES;
    }

    /** Decodes one frame into 320 samples at dst[dstOff] (plc != 0: conceals): 320, or -1. */
    public static int decode(long ctx, byte[] src, int srcOff, short[] dst, int dstOff, int plc) {
        Codec c = codec(ctx);
        if (c == null || dstOff < 0 || dst.length - dstOff < FRAME_SAMPLES)
            return -1;
        synchronized (c) {
            if (plc != 0) {
                for (int i = 0; i < FRAME_SAMPLES; i++)
                    c.last[i] = (short) (c.last[i] / 2);
            } else {
                if (srcOff < 0 || src.length - srcOff < FRAME_BYTES)
                    return -1;
                Codec d = new Codec();
                d.predicted = (short) ((src[srcOff] & 0xff) | (src[srcOff + 1] << 8));
                d.index = Math.min(Math.max(src[srcOff + 2] & 0xff, 0), STEPS.length - 1);
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    int b = src[srcOff + 4 + i / 2];
                    c.last[i] = (short) decodeSample(d, (i & 1) == 0 ? b & 0x0f : (b >> 4) & 0x0f);
                }
            }
            System.arraycopy(c.last, 0, dst, dstOff, FRAME_SAMPLES);
        }
        return FRAME_SAMPLES;
    }

    private static int encodeSample(Codec c, int sample) {
        int step = STEPS[c.index];
        int diff = sample - c.predicted;
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        if (diff >= step) {
            code |= 4;
            diff -= step;
        }
        if (diff >= step / 2) {
            code |= 2;
            diff -= step / 2;
        }
        if (diff >= step / 4)
            code |= 1;
        decodeSample(c, code);
        return code;
    }

    /** Applies one 4-bit code to the state: the new sample. */
    private static int decodeSample(Codec c, int code) {
        int step = STEPS[c.index];
        int diff = step >> 3;
        if ((code & 4) != 0)
            diff += step;
        if ((code & 2) != 0)
            diff += step >> 1;
        if ((code & 1) != 0)
            diff += step >> 2;
        c.predicted += (code & 8) != 0 ? -diff : diff;
        c.predicted = Math.max(-32768, Math.min(32767, c.predicted));
        c.index = Math.max(0, Math.min(STEPS.length - 1, c.index + INDEX_STEP[code & 7]));
        return c.predicted;
    }
}
