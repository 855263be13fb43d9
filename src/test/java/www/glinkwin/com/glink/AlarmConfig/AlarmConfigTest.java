/*
 * Checks the byte form of the alarm config records both ways: AlarmRule packs six little-endian
 * int32 fields and a NUL-padded sound name into an 88-byte buffer, and IVSConfig packs nine int32
 * values, four Points after a leading int, into 36 bytes. Each record is packed with member2byte
 * and compared to a buffer built by hand, then read back with byte2member from such a buffer.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AlarmConfigTest {
    // rtmsg.cfg's records as the device reads them: little-endian int32 fields, the sound name
    // NUL-padded (and cut to leave its NUL), the header's corners set into the screen's Points.
    @Test
    public void byteLayouts() {
        AlarmRule r = new AlarmRule(null);
        r.week_bit = 0x41;
        // 8 * 3600 + 30 * 60 = 28800 + 1800 = 30600 seconds, the value the expected buffer holds.
        r.time_start = 8 * 3600 + 30 * 60;
        r.time_end = 86340;
        r.alarm_mode = 2;
        r.funmask = 6;
        r.replay_cnt = 9;
        r.soundName = "a-much-longer-name-first.pcm";
        // Packing a longer name first, then a shorter one, shows the second pack leaves no bytes
        // of the first name behind the shorter one.
        r.member2byte();
        r.soundName = "bell.pcm";
        r.member2byte();
        // 88 bytes: six ints take 24, leaving 64 for the name, whose unwritten tail stays zero.
        ByteBuffer want = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x41).putInt(30600).putInt(86340).putInt(2).putInt(6).putInt(9).put("bell.pcm".getBytes());
        assertArrayEquals(want.array(), r.buffer);

        AlarmRule back = new AlarmRule(null);
        back.buffer = want.array().clone();
        back.byte2member();
        assertEquals(Arrays.asList(0x41, 30600, 86340, 2, 6, 9, "bell.pcm"), Arrays.asList(back.week_bit,
                back.time_start, back.time_end, back.alarm_mode, back.funmask, back.replay_cnt, back.soundName));

        char[] longName = new char[80];
        Arrays.fill(longName, 'x');
        r.soundName = new String(longName);
        r.member2byte();
        // An 80-char name is cut so that the last of the 64 name bytes, index 87, stays NUL.
        assertEquals(0, r.buffer[87]);
        back.buffer = r.buffer;
        back.byte2member();
        // 63 chars survive the round trip, one short of the 64-byte field.
        assertEquals(63, back.soundName.length());

        IVSConfig c = new IVSConfig();
        c.ivs_region.get(1).set(1000, 64);
        c.member2byte();
        // Region 1 sits at byte offset 4 + 1 * 8 = 12, so the 1000 and 64 set above appear as the
        // fourth and fifth ints.
        ByteBuffer cfg = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4).putInt(160).putInt(120).putInt(1000).putInt(64).putInt(1120).putInt(840).putInt(160).putInt(840);
        assertArrayEquals(cfg.array(), c.buffer);

        IVSConfig d = new IVSConfig();
        Point held = d.ivs_region.get(3);
        // Offsets 28 and 32 are 4 + 3 * 8 and the int after it, the x and y of region 3.
        d.buffer = cfg.putInt(28, 200).putInt(32, 900).array();
        d.byte2member();
        assertEquals(new Point(1000, 64), d.ivs_region.get(1));
        // byte2member sets the Points already in the list rather than replacing them, so a
        // reference held beforehand sees the new values.
        assertSame(held, d.ivs_region.get(3));
        assertEquals(new Point(200, 900), held);
    }
}
