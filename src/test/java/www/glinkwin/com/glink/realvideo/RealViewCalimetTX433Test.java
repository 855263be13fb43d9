/*
 * Runs the live view of one SSUDP garage-door device end to end: video, photo, recording,
 * drag-to-motor, rotation, and the 433 remote list the device keeps. Before each test a new device
 * is added with its own id and password. The app logs in with it through
 * VRealViewCalimetTX433Test.login, and the test waits until the client is linked and holds a 433
 * list; afterwards the device goes offline. openLiveView taps the device's grid cell and builds
 * the activity from the started intent, and exit closes it as the phone would. Results are read
 * back from FilePathManager's folders, SYWMediaRecord files and the device database.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.SsudpDevice;
import www.VlinkApp.VDevice;
import www.VlinkApp.VRealViewCalimetTX433Test;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.await;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class RealViewCalimetTX433Test {
    /**
     * "D2" followed by 14 clock digits, so every run binds a device never seen before. For
     * example, 42 gives "D200000000000042".
     */
    private final String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
    /**
     * substring(10) keeps the last six digits, so each device also gets its own name.
     */
    private final String name = "Garage " + cid.substring(10);
    private SsudpDevice dev;
    private SmartDoorMainActivity main;
    private VDevice vd;

    /** An account with the SSUDP device bound, logged in from the app's start, the device online in the list. */
    @Before
    public void startApp() {
        dev = SsudpDevice.add(cid, "dpw-" + cid);
        main = VRealViewCalimetTX433Test.login(cid, "dpw-" + cid, name);
        // await returns the value once it is no longer null.
        vd = await("device listed", () -> SSUDPClientGroup.getInstance().getDevice(cid));
        // The 433 list must be present from the start, because remotes compares later lists
        // against this object.
        waitFor("linked", () -> vd.device.connected && vd.sclient.tx433 != null);
    }

    @After
    public void stopDevice() {
        // Taking the device offline ends its link, so nothing carries into the next test's fresh
        // device.
        dev.setOnline(false);
    }

    /** Taps the device's cover in the list: the live view opens. */
    private ActivityController<RealViewCalimetTX433> openLiveView() {
        GridView grid = (GridView) main.findViewById(R.id.camGridView);
        int pos = 0;
        // Walks the group's order until the same VDevice object turns up, giving the position the
        // grid adapter uses for it.
        while (SSUDPClientGroup.getInstance().getDevice(pos) != vd)
            pos++;
        grid.getAdapter().getView(pos, null, grid).findViewById(R.id.image_backgroud).performClick();
        // The started intent is checked and then reused to build the screen, so whatever it
        // carries reaches the live view.
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(RealViewCalimetTX433.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(RealViewCalimetTX433.class, it).setup();
    }

    /** Exit, as the phone closes the screen: the activity goes and its video surface with it. */
    private static void exit(ActivityController<RealViewCalimetTX433> c) {
        c.get().findViewById(R.id.imageButtonExit).performClick();
        c.pause().stop().destroy();
        // The surface callback is called by hand, so the view also runs its teardown for a
        // destroyed surface.
        c.get().mView.surfaceDestroyed(c.get().mView.getHolder());
    }

    /** The frames of a whole recording (a cut one throws). */
    public static int frames(File f) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // readHeader must come first. After it, readFrame fills a fresh Frame on each call and
            // returns false at a clean end of file.
            SYWMediaRecord.readHeader(in);
            int n = 0;
            while (SYWMediaRecord.readFrame(in, new SYWFrameBuffer.Frame()))
                n++;
            return n;
        }
    }

    private static File[] files(String dir, String suffix) {
        // face.jpg, which the screen leaves after exit, is not counted as a photo.
        File[] fs = new File(dir).listFiles((d, n) -> n.endsWith(suffix) && !n.equals("face.jpg"));
        // Null for a missing folder or no match yet, so await keeps polling until a file exists.
        return fs == null || fs.length == 0 ? null : fs;
    }

    // The live view shows the device's video; photo, record, drag and rotate work.
    @Test
    public void liveView() throws Exception {
        ActivityController<RealViewCalimetTX433> c = openLiveView();
        RealViewCalimetTX433 a = c.get();
        // Decoding has begun once the decoder reports the device's own picture width.
        waitFor("video", () -> a.mView.mDecoder.videow == SsudpDevice.W);
        // the door's status is asked for again and again; the screen stays on while in front
        int asked = dev.statusAsked();
        // Waiting for two more status requests than at this point shows repeated polling, not a
        // single ask.
        waitFor("status polled", () -> dev.statusAsked() >= asked + 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The wake lock follows the screen: held while in front, released on pause, held again on
        // resume.
        c.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        a.findViewById(R.id.imageButtonPhoto).performClick();
        BufferedImage photo = ImageIO.read(await("photo", () -> files(FilePathManager.getCamPhotoPath(cid), ".jpg"))[0]);
        assertEquals(SsudpDevice.W, photo.getWidth());
        for (int i = 0; i < 8; i++) {
            // Samples row 50, 20 px into each of eight equal bars of width W/8. Each 8-bit channel
            // is compared to the device's BARS colour within 24, allowing for JPEG's small colour
            // changes.
            int want = SsudpDevice.BARS[i], got = photo.getRGB(i * SsudpDevice.W / 8 + 20, 50);
            for (int s = 0; s < 24; s += 8)
                assertEquals("bar " + i, want >> s & 0xff, got >> s & 0xff, 24);
        }

        a.findViewById(R.id.imageButtonRecord).performClick();
        File rec = await("recording", () -> files(FilePathManager.getCamVideoPath(cid), ".avi"))[0];
        // Waiting for more than 4096 bytes and then for further growth shows that frames, not just
        // a header, are being written.
        long size = await("recorded", () -> rec.length() > 4096 ? rec.length() : null);
        waitFor("recording grows", () -> rec.length() > size);
        // The second press stops recording. frames() must then read the file to a clean end with
        // at least one frame.
        a.findViewById(R.id.imageButtonRecord).performClick();
        assertTrue(frames(rec) > 0);
        // a recording started over another closes that one, whole
        File first = new File(rec.getParent(), "first.avi");
        // Starting a second recording while the first is open must finish the first: at least 516
        // bytes, and frames() reads it without throwing.
        a.mView.fileRecorder(first.getPath());
        a.mView.fileRecorder(new File(rec.getParent(), "second.avi").getPath());
        a.mView.fileRecorderClose();
        assertTrue(first.length() >= 516);
        frames(first);

        // A drag of 60 px right and 10 px down over 90 ms. The device is expected to receive
        // "motor 60 0" for it, matching the horizontal move.
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 130, 105, 0));
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 160, 110, 0));
        waitFor("motor", () -> dev.received().contains("motor 60 0"));

        // Rotation is switched on before exit. Exit then leaves a full-width face.jpg and stores 1
        // in the device table's routate column.
        a.findViewById(R.id.imageButtonRotate).performClick();
        exit(c);
        assertEquals(SsudpDevice.W, ImageIO.read(new File(FilePathManager.getCamPhotoPath(cid), "face.jpg")).getWidth());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(FilePathManager.deviceDatabaseName, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cur = db.rawQuery("SELECT routate FROM device WHERE cid = ?", new String[]{cid})) {
            assertTrue(cur.moveToFirst());
            assertEquals(1, cur.getInt(0));
        }
        ActivityController<RealViewCalimetTX433> c2 = openLiveView();
        // A reopened screen starts from the stored rotation, and one more press turns it back to
        // 0.
        assertEquals(1, c2.get().mClient.device.rotate);
        c2.get().findViewById(R.id.imageButtonRotate).performClick();
        assertEquals(0, c2.get().mClient.device.rotate);
        exit(c2);
    }

    private static void addRemote(RealViewCalimetTX433 a, String label) {
        // Opens the add dialog, puts the label into its EditText, presses OK and idles the looper
        // so the result is applied.
        a.findViewById(R.id.imageButtonAdd).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(label);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> labels(RealViewCalimetTX433 a) {
        RadioGroup rg = (RadioGroup) a.findViewById(R.id.segmented5);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rg.getChildCount(); i++)
            l.add(((RadioButton) rg.getChildAt(i)).getText().toString());
        return l;
    }

    // Remotes added are kept by the device, listed again after reopening; delete; door button.
    @Test
    public void remotes() {
        ActivityController<RealViewCalimetTX433> c = openLiveView();
        addRemote(c.get(), "");
        // An empty label is refused with str_devicename_null, and nothing is added.
        assertEquals(c.get().getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
        addRemote(c.get(), "Gate");
        addRemote(c.get(), "Barn");
        // the screen gives a device without remotes a first one, "A"
        assertEquals(List.of("A", "Gate", "Barn"), labels(c.get()));
        // The device holds three remotes, the automatic "A" included.
        waitFor("added", () -> dev.remotes().size() == 3);
        exit(c);

        // the device drops the link and comes back: the app's list is the device's own again
        TX433 before = vd.sclient.tx433;
        dev.setOnline(false);
        waitFor("link down", () -> !vd.device.connected);
        dev.setOnline(true);
        waitFor("433 list again", () -> vd.sclient.tx433 != before && vd.sclient.tx433 != null);
        c = openLiveView();
        RealViewCalimetTX433 a = c.get();
        assertEquals(List.of("A", "Gate", "Barn"), labels(a));

        ((RadioButton) ((RadioGroup) a.findViewById(R.id.segmented5)).getChildAt(2)).performClick();
        a.findViewById(R.id.imageButtonDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("A", "Gate"), labels(a));
        waitFor("deleted", () -> !dev.remotes().containsValue("Barn"));

        // slot 1 sends code 2 with the remote's id (its 20 bits that travel)
        ((RadioButton) ((RadioGroup) a.findViewById(R.id.segmented5)).getChildAt(1)).performClick();
        a.findViewById(R.id.doorpanel_ctrl).performClick();
        int id = dev.remotes().entrySet().stream().filter(e -> e.getValue().equals("Gate")).findFirst().get().getKey();
        // Masking with 0xf0ffff clears bits 16 to 19. For example, id 0x5a1234 is expected as
        // "501234".
        waitFor("door", () -> dev.received().contains(String.format("433cmd %06x 2 Gate", id & 0xf0ffff)));
        exit(c);
    }
}
