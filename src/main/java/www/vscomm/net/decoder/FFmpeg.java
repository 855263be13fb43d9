package www.vscomm.net.decoder;

import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * H.264 decoder (Annex B byte stream) done with JCodec. decoder3 takes the stream in pieces of
 * any size: a picture is decoded once the next one starts, so it shows one frame late. The last
 * picture is kept for getYUVFrame (I420 planes, videow x videoh).
 */
public class FFmpeg {
    private static final String TAG = "FFmpeg";
    private static int handles = 0;

    /** The handle the renderer is given for this decoder. */
    public int pobj;
    public int videow, videoh;

    private H264Decoder decoder = new H264Decoder();
    private byte[][] planes;
    private int planesW, planesH;
    // stream bytes not decoded yet: the picture being received starts at 0
    private byte[] stream = new byte[64 * 1024];
    private int streamLen = 0;
    private int scanPos = 0;
    private boolean auHasSlice = false;
    private boolean auHasSps = false;
    private byte[] lastY, lastU, lastV;

    public FFmpeg(int maxw, int maxh) {
        synchronized (FFmpeg.class) {
            pobj = ++handles;
        }
        videow = maxw;
        videoh = maxh;
        allocPlanes(maxw, maxh);
    }

    private void allocPlanes(int w, int h) {
        planesW = (w + 15) & ~15;
        planesH = (h + 15) & ~15;
        planes = Picture.create(planesW, planesH, ColorSpace.YUV420J).getData();
    }

    /**
     * Adds buf[off, off+len) to the stream. Returns 1 when a picture was decoded, 2 when it came
     * with a new size (videow/videoh changed; always so for the first one), -1 when decoding
     * failed (that picture is dropped), 0 when no picture is complete.
     */
    public synchronized int decoder3(byte[] buf, int off, int len) {
        if (decoder == null) return -1;
        if (streamLen + len > stream.length)
            stream = java.util.Arrays.copyOf(stream, Math.max(stream.length * 2, streamLen + len));
        System.arraycopy(buf, off, stream, streamLen, len);
        streamLen += len;
        int ret = 0;
        // Walks the NAL units (00 00 01 start codes). A unit that begins a new picture ends the
        // one collected so far, which is then decoded.
        while (scanPos + 4 < streamLen) {
            if (stream[scanPos] != 0 || stream[scanPos + 1] != 0 || stream[scanPos + 2] != 1) {
                scanPos++;
                continue;
            }
            int nal = scanPos + 3;
            if (startsPicture(stream[nal], stream[nal + 1])) {
                int r = decodeAu(scanPos);
                System.arraycopy(stream, scanPos, stream, 0, streamLen - scanPos);
                streamLen -= scanPos;
                scanPos = 0;
                if (r == -1)
                    return -1;
                if (ret != 2) ret = r;
                nal = 3;
            }
            int type = stream[nal] & 0x1f;
            if (type == 1 || type == 5) auHasSlice = true;
            if (type == 7) auHasSps = true;
            scanPos += 3;
        }
        return ret;
    }

    // A slice with first_mb_in_slice 0 (its first bit set), or an access unit delimiter, SEI, SPS
    // or PPS, opens a new picture when the current one already holds a slice.
    private boolean startsPicture(byte nal, byte next) {
        if (!auHasSlice) return false;
        int type = nal & 0x1f;
        if (type == 1 || type == 5)
            return (next & 0x80) != 0;
        return type == 6 || type == 7 || type == 8 || type == 9;
    }

    // Decodes stream[0, len), one picture.
    private int decodeAu(int len) {
        boolean sps = auHasSps;
        auHasSlice = auHasSps = false;
        ByteBuffer data = ByteBuffer.wrap(java.util.Arrays.copyOf(stream, len));
        Picture pic;
        try {
            // a new sequence may be bigger than the planes so far
            VideoCodecMeta meta = sps ? decoder.getCodecMeta(data.duplicate()) : null;
            if (meta != null && (meta.getSize().getWidth() > planesW || meta.getSize().getHeight() > planesH))
                allocPlanes(meta.getSize().getWidth(), meta.getSize().getHeight());
            pic = decoder.decodeFrame(data, planes);
        } catch (RuntimeException e) {
            Log.e(TAG, "decode error " + e);
            decoder = new H264Decoder();
            return -1;
        }
        if (pic == null) return -1;
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        boolean first = lastY == null;
        keepPicture(pic, w, h);
        // The size given at the start is a guess: the first picture always reports its own.
        if (first || w != videow || h != videoh) {
            videow = w;
            videoh = h;
            return 2;
        }
        return 1;
    }

    // JCodec keeps samples as value - 128; the copies hold plain 0..255 samples.
    private void keepPicture(Picture pic, int w, int h) {
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        copyPlane(pic, 0, w, h, y);
        copyPlane(pic, 1, w / 2, h / 2, u);
        copyPlane(pic, 2, w / 2, h / 2, v);
        lastY = y;
        lastU = u;
        lastV = v;
    }

    private static void copyPlane(Picture pic, int plane, int w, int h, byte[] out) {
        byte[] src = pic.getPlaneData(plane);
        int stride = pic.getPlaneWidth(plane);
        int x0 = pic.getCrop() == null ? 0 : pic.getCrop().getX() >> (plane > 0 ? 1 : 0);
        int y0 = pic.getCrop() == null ? 0 : pic.getCrop().getY() >> (plane > 0 ? 1 : 0);
        for (int r = 0; r < h; r++) {
            int s = (y0 + r) * stride + x0;
            for (int c = 0; c < w; c++)
                out[r * w + c] = (byte) (src[s + c] + 128);
        }
    }

    /**
     * Copies the last picture into y (videow*videoh bytes) and the first videow*videoh/4 bytes of
     * u and v. Returns 0 when no picture was decoded yet, or when y is not the size of the last
     * picture (the size changed after the caller read videow/videoh), else the bytes of the planes.
     */
    public synchronized int getYUVFrame(byte[] y, byte[] u, byte[] v) {
        if (lastY == null || y.length != lastY.length) return 0;
        System.arraycopy(lastY, 0, y, 0, lastY.length);
        System.arraycopy(lastU, 0, u, 0, lastU.length);
        System.arraycopy(lastV, 0, v, 0, lastV.length);
        return lastY.length + lastU.length + lastV.length;
    }

    public synchronized void destroy() {
        streamLen = scanPos = 0;
        decoder = null;
        lastY = lastU = lastV = null;
    }
}
