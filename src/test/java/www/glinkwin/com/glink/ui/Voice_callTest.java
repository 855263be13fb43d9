/*
 * Tests a voice call through a device that sends back what it hears. A ShadowAudioRecord source
 * feeds a 200 Hz tone into the microphone. A ShadowAudioTrack listener copies every byte written
 * to the loudspeaker into played. hearsTone waits until a run of 160 samples of that tone shows
 * up. played is written on the audio thread and read on the test thread, so each access locks on
 * it. The finally block removes the listener and the source and takes the device offline, even
 * when an assertion fails.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import standin.SsudpDevice;
import www.VlinkApp.VDevice;
import www.VlinkApp.VRealViewCalimetTX433Test;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.vscomm.net.vlink.VLinkParam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class Voice_callTest {
    /** The microphone's sound: a 200 Hz tone (40 samples a period at 8 kHz). */
    static short tone(long n) {
        // Amplitude 8000, one period every 40 samples; for example, n=10 gives sin(π/2)·8000 =
        // 8000 and n=20 gives 0.
        return (short) (8000 * Math.sin(2 * Math.PI * (n % 40) / 40));
    }

    /** Waits until the loudspeaker played the tone: 160 samples in a row within the codec's error. */
    static void hearsTone(ByteArrayOutputStream played) {
        waitFor("the tone played", () -> {
            byte[] b;
            synchronized (played) {
                b = played.toByteArray();
            }
            // Starts step by 2 bytes to stay on 16-bit sample boundaries; 320 bytes are the 160
            // samples the run needs.
            for (int start = 0; start + 320 <= b.length; start += 2) {
                int phase = -1, run = 0;
                // The phase is the first p whose tone matches the first two samples within 300;
                // with no match, phase stays -1 and run stays 0.
                for (int p = 0; p < 40 && phase < 0; p++)
                    if (Math.abs((short) (b[start] & 0xff | b[start + 1] << 8) - tone(p)) < 300
                            && Math.abs((short) (b[start + 2] & 0xff | b[start + 3] << 8) - tone(p + 1)) < 300)
                        phase = p;
                // run counts matched samples; the first sample off by more than 300 breaks out
                // with run below 160.
                for (int i = 0; phase >= 0 && i < 160; i++, run++)
                    if (Math.abs((short) (b[start + 2 * i] & 0xff | b[start + 2 * i + 1] << 8) - tone(phase + i)) > 300)
                        break;
                if (run == 160)
                    return true;
            }
            return false;
        });
    }

    // A voice call from the device's menu; the device sends back what it hears, so the tone
    // said into the microphone comes out of the loudspeaker, again after a pause and resume.
    @Test
    public void voiceCall() {
        // An array so the microphone callback can advance the counter; a captured local variable
        // cannot be reassigned.
        long[] said = {0};
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (AudioTrack t, byte[] b, android.media.AudioFormat f) -> {
            synchronized (played) {
                played.write(b, 0, b.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
        SsudpDevice dev = SsudpDevice.add(cid, "pw");
        try {
            SmartDoorMainActivity main = VRealViewCalimetTX433Test.login(cid, "pw", "Door");
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                    try {
                        // At 8 kHz, 8 samples take one ms, so a read of 800 samples sleeps 100 ms
                        // and the tone arrives at real-time pace.
                        Thread.sleep(len / 8);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    for (int i = 0; i < len; i++)
                        buf[off + i] = tone(said[0]++);
                    return len;
                }
            });
            // The menu needs a device that is already connected.
            waitFor("linked", () -> SSUDPClientGroup.getInstance().getDevice(cid) != null
                    && SSUDPClientGroup.getInstance().getDevice(cid).device.connected);
            VDevice vd = SSUDPClientGroup.getInstance().getDevice(cid);
            Intent it = new Intent(main, SmartDoorFunctionDlg.class);
            // The menu is started with the device attached to its intent.
            VLinkParam.pushParam(it, vd);
            SmartDoorFunctionDlg menu = Robolectric.buildActivity(SmartDoorFunctionDlg.class, it).setup().get();
            menu.findViewById(R.id.func_voice).performClick();
            ActivityController<Voice_call> call = Robolectric.buildActivity(Voice_call.class,
                    shadowOf(menu).getNextStartedActivity()).setup();
            hearsTone(played);

            // Everything played before the pause is dropped, so the second hearsTone counts only
            // sound after resume.
            call.pause();
            synchronized (played) {
                played.reset();
            }
            call.resume();
            hearsTone(played);

            call.get().findViewById(R.id.image_ring).performClick();
            assertTrue(call.get().isFinishing());
            // The activity is driven to destroy so the call's resources are released before the
            // finally block runs.
            call.pause().stop().destroy();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
            ShadowAudioRecord.clearSource();
            dev.setOnline(false);
        }
    }
}
