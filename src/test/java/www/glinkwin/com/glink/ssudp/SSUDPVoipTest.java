package www.glinkwin.com.glink.ssudp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SSUDPVoipTest {
    // G.711 mu-law as the device codes its sound: the standard's values at zero and full scale,
    // and every code decoding to a sample that codes back to it (0x7f, minus zero, gives 0xff).
    @Test
    public void muLaw() {
        assertEquals((byte) 0xff, SSUDPVoip.linear2ulaw((short) 0));
        assertEquals((byte) 0x80, SSUDPVoip.linear2ulaw((short) 32767));
        assertEquals((byte) 0x00, SSUDPVoip.linear2ulaw((short) -32768));
        assertEquals((byte) 0xa0, SSUDPVoip.linear2ulaw((short) 8000));
        assertEquals((byte) 0x20, SSUDPVoip.linear2ulaw((short) -8000));
        assertEquals((byte) 0xf2, SSUDPVoip.linear2ulaw((short) 100));
        assertEquals(32124, SSUDPVoip.ulaw2linear((byte) 0x80));
        assertEquals(-32124, SSUDPVoip.ulaw2linear((byte) 0x00));
        assertEquals(0, SSUDPVoip.ulaw2linear((byte) 0xff));
        for (int c = 0; c < 256; c++)
            if (c != 0x7f)
                assertEquals(c, SSUDPVoip.linear2ulaw(SSUDPVoip.ulaw2linear((byte) c)) & 0xff);
    }

    // A datagram of the device's sound: channel 0, codec, token, sequence, int16 sample count,
    // a reserved byte, the mu-law bytes; the sample count is cut to what arrived.
    @Test
    public void soundDatagrams() {
        SSUDPVoip voip = new SSUDPVoip(null);
        byte[] d = {0, 1, 5, 0, 0, 0, 9, 0, 0, 0, 3, 0, 0, (byte) 0x80, (byte) 0xff, 0x00, 0x55};
        short[] pcm = new short[1024];
        assertEquals(3, voip.Decoder(d, 16, pcm));
        assertEquals(32124, pcm[0]);
        assertEquals(-32124, pcm[2]);
        byte[] out = new byte[1024];
        assertEquals(6, voip.Decoder(d, 16, out));
        assertArrayEquals(new byte[]{0x7c, 0x7d, 0, 0, (byte) 0x84, (byte) 0x82}, java.util.Arrays.copyOf(out, 6));
        assertEquals(2, voip.Decoder(d, 15, pcm));
        assertEquals(0, voip.Decoder(d, 13, pcm));
        d[1] = 2;
        assertEquals(0, voip.Decoder(d, 16, pcm));
    }
}
