package www.glinkwin.com.glink.SYWMedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import standin.SsudpDevice;
import standin.SsudpDeviceFiles;
import standin.VLinkDevice;
import www.VlinkApp.VDevice;
import www.VlinkApp.VLinkMediasPlayer;
import www.VlinkApp.VRealViewCalimetTX433Test;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.View.Slideboard;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.next;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SYWMediaPlayerTest {
    /** Taps a button (id) in the list cell of the device cid (an SSUDP device once it is linked). */
    public static void tap(SmartDoorMainActivity main, String cid, int id) {
        waitFor(cid + " linked", () -> {
            VDevice d = SSUDPClientGroup.getInstance().getDevice(cid);
            return d != null && (d.isVClient || d.device.connected);
        });
        GridView grid = main.findViewById(R.id.camGridView);
        int pos = 0;
        while (SSUDPClientGroup.getInstance().getDevice(pos) != SSUDPClientGroup.getInstance().getDevice(cid))
            pos++;
        grid.getAdapter().getView(pos, null, grid).findViewById(id).performClick();
    }

    /**
     * The AviFilePlayer that from started: the width of the picture it decoded once its view was sized;
     * the note of the recording's end stays.
     */
    public static int played(Activity from) {
        waitFor("player started", () -> AppTestHelper.started(from) != null);
        ActivityController<AviFilePlayer> avi = Robolectric.buildActivity(AviFilePlayer.class,
                shadowOf(from).getNextStartedActivity()).setup();
        SYWVideoView v = (SYWVideoView) ((RelativeLayout) avi.get().findViewById(R.id.avi_video)).getChildAt(0);
        waitFor("picture decoded", () -> v.mDecoder.videow != 1280);
        // the size message lays the view out at the picture's aspect
        waitFor("view sized", () -> v.getLayoutParams().height == v.getLayoutParams().width * v.mDecoder.videoh / v.mDecoder.videow);
        TextView time = avi.get().findViewById(R.id.avi_time);
        waitFor("end noted", () -> time.getText().toString().endsWith(avi.get().getString(R.string.media_play_end)));
        avi.pause().stop().destroy();
        return v.mDecoder.videow;
    }

    /** Plays the first recording the list shows. */
    static int play(SYWMediaPlayer list) {
        ListView lv = list.findViewById(R.id.media_list);
        waitFor("recordings listed", () -> lv.getAdapter().getCount() > 0);
        shadowOf(lv).performItemClick(0);
        return played(list);
    }

    // The playback button of an SSUDP device lists its recordings, one downloads and plays;
    // that of a VLink device lists its recording kept on the phone, which plays.
    @Test
    public void recordingsPlay() throws Exception {
        String scid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
        String vcid = "D5" + System.nanoTime() % 100000000;
        SsudpDevice sdev = SsudpDevice.add(scid, "spw");
        VLinkDevice vdev = VLinkDevice.add(vcid, "vpw");
        SmartDoorMainActivity main = VRealViewCalimetTX433Test.login(scid, "spw", "Door", vcid, "vpw", "Gate");

        tap(main, scid, R.id.imageViewPlayBack);
        SYWMediaPlayer list = next(main, SYWMediaPlayer.class);
        assertEquals(SsudpDevice.W, play(list));

        // a recording of the VLink device kept on the phone (the SSUDP device's, copied)
        File rec = sdev.files.file(SsudpDeviceFiles.VIDEO).listFiles()[0];
        Files.copy(rec.toPath(), new File(FilePathManager.getCamVideoPath(vcid), "20260101-120000.avi").toPath());
        tap(main, vcid, R.id.imageViewPlayBack);
        assertEquals(SsudpDevice.W, play(next(main, VLinkMediasPlayer.class)));
        sdev.setOnline(false);
        vdev.stop();
    }

    // The recording file players read: the header skipped, each frame's type, time and bytes as
    // written (from an offset in the writer's buffer), then the end.
    @Test
    public void recordingFile() throws Exception {
        File f = File.createTempFile("rec", ".avi");
        SYWMediaRecord r = new SYWMediaRecord(f.getPath());
        assertEquals(0, r.writeHeader("H264 header".getBytes(), 0, 4));
        assertEquals(3, r.writeFrame(new byte[]{9, 1, 2, 3}, 1, 3, 3, 1000L));
        assertEquals(2, r.writeFrame(new byte[]{4, 5, 6}, 0, 2, 4, 5000000000123L));
        r.Close();
        assertEquals(-1, r.writeFrame(new byte[1], 0, 1, 4));
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            SYWMediaRecord.readHeader(in);
            SYWFrameBuffer.Frame fr = new SYWFrameBuffer.Frame();
            assertTrue(SYWMediaRecord.readFrame(in, fr));
            assertEquals(List.of(3, 3, 1000L), List.of(fr.type, fr.data_lens, fr.date));
            assertArrayEquals(new byte[]{1, 2, 3}, fr.buffer);
            assertTrue(SYWMediaRecord.readFrame(in, fr));
            assertEquals(List.of(4, 2, 5000000000123L), List.of(fr.type, fr.data_lens, fr.date));
            assertArrayEquals(new byte[]{4, 5}, fr.buffer);
            assertFalse(SYWMediaRecord.readFrame(in, fr));
        }
        assertEquals(-1, new SYWMediaRecord(new File(f, "no-folder/x.avi").getPath()).writeHeader(new byte[4], 0, 4));
        f.delete();
    }

    // The players' time board, made in code as in a layout, draws.
    @Test
    public void timeBoardMadeInCode() {
        Slideboard board = new Slideboard(RuntimeEnvironment.getApplication());
        board.layout(0, 0, 200, 100);
        board.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }
}
