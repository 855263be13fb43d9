package www.vscomm.net.common;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A queue of frames for one consumer thread, and the parser that cuts the VLink byte stream into
 * frames. get() only looks at the oldest frame; free() drops it once the consumer is done with
 * it. A buffer built with tags takes only frames of those tags (null takes every tag).
 *
 * Stream layout of one chunk, as VLinkClient.packet writes it: the tag, then 2 bytes little-endian
 * with the chunk index (mid) in the low 15 bits and the last-chunk flag in bit 15, then 2 bytes
 * little-endian with the payload length, then the payload. Each chunk becomes one Frame.
 */
public class VLinkFrameBuffer {

    public static class Frame {
        public byte tag;
        public int id;
        public int last;
        public int size;
        public byte[] buffer;
    }

    /** The frames of the last parse() call; its return value says how many. */
    public ArrayList<Frame> baseFrameArray = new ArrayList<>();

    private final LinkedList<Frame> queue = new LinkedList<>();
    private final int slots;
    private final byte[] tags;
    // 0: no limit on the bytes queued. SYWFrameBuffer sets one.
    protected int maxBytes = 0;
    private int queuedBytes = 0;

    // a chunk cut off at the end of the last parse() call, completed by the next one
    private byte[] pending = new byte[0];

    public VLinkFrameBuffer(int slots, byte[] tags) {
        this.slots = slots;
        this.tags = tags;
    }

    private boolean accept(byte tag) {
        if (tags == null) return true;
        for (byte t : tags) {
            if (t == tag) return true;
        }
        return false;
    }

    /**
     * Queues f when its tag is taken here and there is room; false otherwise (the frame is dropped).
     * The frame is shared, not copied: consumers only read it.
     */
    public synchronized boolean in(Frame f) {
        if (!accept(f.tag) || queue.size() >= slots) return false;
        // A frame bigger than the whole byte limit still goes into an empty queue, so that its
        // producer is not held back forever.
        if (maxBytes > 0 && queuedBytes > 0 && queuedBytes + f.size > maxBytes) return false;
        queue.add(f);
        queuedBytes += f.size;
        return true;
    }

    public synchronized Frame get() {
        return queue.peek();
    }

    public synchronized void free() {
        Frame f = queue.poll();
        if (f != null) queuedBytes -= f.size;
    }

    public synchronized void drop() {
        queue.clear();
        queuedBytes = 0;
    }

    public synchronized int count() {
        return queue.size();
    }

    public int size() {
        return slots;
    }

    public void newParse() {
        pending = new byte[0];
        baseFrameArray.clear();
    }

    /**
     * Cuts data[0, len) (after what was left over from the last call) into chunks and returns how
     * many complete ones are now at the front of baseFrameArray. An incomplete chunk at the end is
     * kept for the next call.
     */
    public int parse(byte[] data, int len) {
        byte[] buf = new byte[pending.length + len];
        System.arraycopy(pending, 0, buf, 0, pending.length);
        System.arraycopy(data, 0, buf, pending.length, len);
        baseFrameArray.clear();
        int pos = 0;
        while (buf.length - pos >= 5) {
            int size = (buf[pos + 3] & 0xff) | ((buf[pos + 4] & 0xff) << 8);
            if (buf.length - pos - 5 < size) break;
            Frame f = new Frame();
            f.tag = buf[pos];
            f.id = (buf[pos + 1] & 0xff) | ((buf[pos + 2] & 0x7f) << 8);
            f.last = (buf[pos + 2] & 0x80) != 0 ? 1 : 0;
            f.size = size;
            f.buffer = new byte[size];
            System.arraycopy(buf, pos + 5, f.buffer, 0, size);
            baseFrameArray.add(f);
            pos += 5 + size;
        }
        pending = new byte[buf.length - pos];
        System.arraycopy(buf, pos, pending, 0, pending.length);
        return baseFrameArray.size();
    }
}
