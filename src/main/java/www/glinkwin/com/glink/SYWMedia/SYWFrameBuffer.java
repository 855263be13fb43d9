package www.glinkwin.com.glink.SYWMedia;

import www.vscomm.net.common.VLinkFrameBuffer;

/**
 * The SSUDP video queue: a VLinkFrameBuffer of at most `frames` frames and `bytes` bytes, whose
 * frames also carry their stream or record type and a time. in() copies the bytes, so the caller
 * may reuse its buffer at once.
 */
public class SYWFrameBuffer extends VLinkFrameBuffer {

    public static class Frame extends VLinkFrameBuffer.Frame {
        public int data_lens;
        public int type;
        public long date;
    }

    public SYWFrameBuffer(int bytes, int frames) {
        super(frames, null);
        maxBytes = bytes;
    }

    /** Queues buf[off, off+len); false when the queue is full, and nothing was taken. */
    public boolean in(byte[] buf, int off, int len, long time, int type) {
        Frame f = new Frame();
        f.buffer = new byte[len];
        System.arraycopy(buf, off, f.buffer, 0, len);
        f.size = f.data_lens = len;
        f.tag = (byte) type;
        f.type = type;
        f.date = time;
        return in(f);
    }

    @Override
    public Frame get() {
        return (Frame) super.get();
    }
}
