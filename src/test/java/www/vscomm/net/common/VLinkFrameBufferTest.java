/*
 * Checks VLinkFrameBuffer in two roles. p, with room for 8 frames and no tags, parses chunks from
 * a stream cut at arbitrary points. q, with room for 2 frames and tags 0x0E and 0x0F, acts as a
 * queue of the parsed frames. Each parse call is read back through baseFrameArray.get(0).
 */
package www.vscomm.net.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VLinkFrameBufferTest {
    // The chunk layout VLinkClient writes: tag, mid (15 bits) | last << 15 LE, length LE, payload.
    @Test
    public void chunksAndQueue() {
        // Chunk one: tag 0x90, mid bytes 00 80 give 0x8000 (mid 0, last set), length 2, then "{}".
        // Chunk two: tag 0x0E, 0x0101 (mid 0x101, last clear), length 3. Chunk three: tag 0x0F,
        // 0xFFFF (mid 0x7FFF, last set), length 0x0100, which is 256.
        byte[] s = {(byte) 0x90, 0, (byte) 0x80, 2, 0, '{', '}',
            0x0E, 0x01, 0x01, 3, 0, 1, 2, 3,
            0x0F, (byte) 0xFF, (byte) 0xFF, 0, 1};
        VLinkFrameBuffer p = new VLinkFrameBuffer(8, null);
        p.newParse();
        // cut inside the second header and inside the third chunk's payload: whole chunks only
        assertEquals(1, p.parse(s, 9));
        VLinkFrameBuffer.Frame json = p.baseFrameArray.get(0);
        assertEquals((byte) 0x90, json.tag);
        assertEquals(0, json.id);
        assertTrue(json.last > 0);
        assertEquals("{}", new String(json.buffer, 0, json.size));
        // Copying past the end pads with 200 zeros, so rest holds chunk two, chunk three's header
        // and 200 of its 256 bytes; only chunk two is complete.
        byte[] rest = Arrays.copyOfRange(s, 9, s.length + 200);
        assertEquals(1, p.parse(rest, rest.length));
        VLinkFrameBuffer.Frame video = p.baseFrameArray.get(0);
        assertEquals(0x0E, video.tag);
        assertEquals(0x101, video.id);
        assertEquals(0, video.last);
        assertEquals(3, video.size);
        assertEquals(3, video.buffer[2]);
        // 56 more bytes finish the 256 (200 + 56).
        assertEquals(1, p.parse(new byte[56], 56));
        VLinkFrameBuffer.Frame big = p.baseFrameArray.get(0);
        assertEquals(0x7FFF, big.id);
        assertTrue(big.last > 0);
        assertEquals(256, big.size);

        // a queue takes its tags while it has room; get() looks, free() takes
        VLinkFrameBuffer q = new VLinkFrameBuffer(2, new byte[]{0x0E, 0x0F});
        // Tag 0x90 is not one of the queue's tags.
        assertFalse(q.in(json));
        assertTrue(q.in(video));
        assertTrue(q.in(big));
        // Refused because the queue already holds its 2 frames.
        assertFalse(q.in(video));
        assertSame(video, q.get());
        assertSame(video, q.get());
        q.free();
        assertSame(big, q.get());
        q.drop();
        assertNull(q.get());
        assertEquals(0, q.count());
    }
}
