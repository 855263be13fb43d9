/*
 * Robolectric tests that drive the TX433 live-view screen against a VLinkDevice the test adds,
 * which records the requests it gets (remotes, RF codes, motor steps, video channel, audio). The
 * static helpers log a fresh account in from the app's start, wait for a device cell to come on
 * line and tap it, build the started live view, add a remote through its name dialog and classify
 * a photo pixel. liveViewAndRemotes follows the user's path from the device list; commands builds
 * the screen straight from a VDevice and checks each command the device receives. Each test stops
 * its device at the end.
 */
package www.VlinkApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.VLinkDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.RealViewCalimetTX433Test;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class VRealViewCalimetTX433Test {
    /** The main screen of a new account with devices (cid, pwd, name, ...) bound, logged in from the app's start. */
    public static SmartDoorMainActivity login(String... devices) {
        AppTestHelper.restart();
        // nanoTime makes the account new on every run, so no earlier run's devices or settings are
        // found.
        String account = "u" + System.nanoTime() + "@example.org";
        AppTestHelper.account(account, "secret1", devices);
        PasswdLogin login = AppTestHelper.loginScreen();
        AppTestHelper.type(login, R.id.accountedit, account);
        AppTestHelper.type(login, R.id.passwordedit, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        return AppTestHelper.next(login, SmartDoorMainActivity.class);
    }

    /** Taps the cell of the device of this name once it is on line: the screen it starts. */
    public static Intent open(SmartDoorMainActivity main, String name) {
        GridView grid = main.findViewById(R.id.camGridView);
        // A one-slot array, because the lambda below may only capture effectively final locals but
        // must hand the cell out.
        View[] cell = new View[1];
        // waitFor evaluates the lambda repeatedly until it is true, so the cell is looked up
        // afresh each time the grid may have been rebuilt.
        waitFor(name + " on line", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View c = grid.getChildAt(i);
                if (name.equals(((TextView) c.findViewById(R.id.device_name)).getText().toString()))
                    cell[0] = c;
            }
            return cell[0] != null && ((TextView) cell[0].findViewById(R.id.camera_sts)).getText().toString()
                    .startsWith(main.getString(R.string.str_videoenable));
        });
        cell[0].findViewById(R.id.image_backgroud).performClick();
        // Robolectric records the Intent of the tapped cell instead of launching it; liveView
        // builds the screen from it.
        return shadowOf(main).getNextStartedActivity();
    }

    static ActivityController<VRealViewCalimetTX433> liveView(Intent it) {
        assertEquals(VRealViewCalimetTX433.class.getName(), it.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(VRealViewCalimetTX433.class, it).setup();
    }

    static void addRemote(VRealViewCalimetTX433 view, String name) {
        view.findViewById(R.id.imageButtonAdd).performClick();
        // The latest dialog is the name prompt the add button opened; its view is the EditText.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the OK click before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean red(BufferedImage img, int x, int y) {
        int c = img.getRGB(x, y);
        // getRGB packs 0xAARRGGBB; e.g. 0xFFE01010 gives R 224, G 16, B 16, which counts as red.
        return (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) < 60;
    }

    // Live view of a VLink device from the list: pictures (a photo of the device's picture),
    // remotes added and read back after reopening, the door button's RFSend for the selected remote.
    @Test
    public void liveViewAndRemotes() throws Exception {
        String cid = "D5" + System.nanoTime() % 100000000;
        VLinkDevice dev = VLinkDevice.add(cid, "pw1234");
        SmartDoorMainActivity main = login(cid, "pw1234", "Gate " + cid);
        ActivityController<VRealViewCalimetTX433> ctrl = liveView(open(main, "Gate " + cid));
        VRealViewCalimetTX433 view = ctrl.get();
        File dir = new File(FilePathManager.getCamPhotoPath(cid));
        // The photo button is tapped again on each poll because early taps can come before any
        // picture was decoded.
        waitFor("picture", () -> {
            view.findViewById(R.id.imageButtonPhoto).performClick();
            return dir.list().length > 0;
        });
        // the colour bars: red is the sixth of eight, under the white bar on one row at most
        BufferedImage photo = ImageIO.read(dir.listFiles()[0]);
        assertNotNull("a JPEG", photo);
        assertEquals(320, photo.getWidth());
        // With eight 40-pixel bars in 320, x 220 falls in bar 220/40 = 5, the sixth.
        assertTrue(red(photo, 220, 20) || red(photo, 220, 120));

        addRemote(view, "Front");
        addRemote(view, "Back");
        // The device stores each RFAdd it gets; both names must arrive before selecting the second
        // one.
        waitFor("RFAdd", () -> dev.remotes().length() == 2);
        ((ViewGroup) view.findViewById(R.id.segmented5)).getChildAt(1).performClick();
        view.findViewById(R.id.imageButtonExit).performClick();
        assertTrue(view.isFinishing());
        ctrl.pause().stop().destroy();
        // Leaving the live view writes face.jpg next to the photos.
        assertTrue(new File(dir, "face.jpg").length() > 0);

        ActivityController<VRealViewCalimetTX433> ctrl2 = liveView(open(main, "Gate " + cid));
        VRealViewCalimetTX433 again = ctrl2.get();
        ViewGroup group = again.findViewById(R.id.segmented5);
        // The list is filled from the device's RFRead reply, so it is empty until that comes back.
        waitFor("RFRead", () -> group.getChildCount() == 2);
        assertEquals("Back", ((RadioButton) group.getChildAt(1)).getText().toString());
        // The selection made before exit must survive the reopen.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        again.findViewById(R.id.doorpanel_ctrl).performClick();
        waitFor("RFSend", () -> dev.rfSent().size() == 1);
        int txcode = dev.remotes().getJSONObject(1).getInt("txcode");
        // The sent code keeps the top 20 bits of the remote's txcode and puts the door command at
        // bit 8.
        assertEquals((txcode & 0xFFFFF000) | (VRealViewCalimetTX433.DOOR_STOP << 8), (int) dev.rfSent().get(0));
        ctrl2.pause().stop().destroy();
        dev.stop();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; metaState 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        // Lifting at the end point lets the view take the whole move as one drag.
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    // The JSON commands of the live view and the chunks that carry them.
    @Test
    public void commands() throws Exception {
        AppTestHelper.restart();
        Context ctx = RuntimeEnvironment.getApplication();
        String cid = "D6" + System.nanoTime() % 100000000;
        VLinkDevice dev = VLinkDevice.add(cid, "pw").addRemote("A", 0x12345678);
        // The VDevice introduces itself with "uuid-1", which the device records.
        VDevice vd = new VDevice(ctx, cid, "pw", "x", "uuid-1", 0, "");
        // linkStatus 9 is the status the device list shows as video ready.
        waitFor("ConnectUUID", () -> vd.device.linkStatus == 9);
        assertEquals("uuid-1", dev.uuid());

        // a saved selection past the end of a shorter list falls back to its last remote
        DataBase.saveDeviceValue(ctx, cid, "tx433-selected", 1);
        Intent it = new Intent(ctx, VRealViewCalimetTX433.class);
        // The VDevice object itself, not a copy, reaches the activity.
        VLinkParam.pushParam(it, vd);
        ActivityController<VRealViewCalimetTX433> c = liveView(it);
        VRealViewCalimetTX433 v = c.get();
        waitFor("RFRead", () -> ((ViewGroup) v.findViewById(R.id.segmented5)).getChildCount() == 1);
        v.findViewById(R.id.doorpanel_ctrl).performClick();
        waitFor("RFSend", () -> dev.rfSent().size() == 1);
        // 0x12345678 & 0xFFFFF000 is 0x12345000; adding 0x400 puts command 4 at bit 8, the same
        // form as the check in liveViewAndRemotes.
        assertEquals(0x12345400, (int) dev.rfSent().get(0));

        // drag: one motor step on the longer axis, in parts of the picture's width (43/358 for
        // the whole width); a tap sends none
        View video = ((ViewGroup) v.findViewById(R.id.videoviewsmartdoor)).getChildAt(0);
        int width = v.findViewById(R.id.videoviewsmartdoor).getLayoutParams().width;
        // A 2-by-3 move counts as a tap and sends nothing; the next drag is 200 right and 10 down
        // (RL), the last 10 right and 100 up (UD).
        drag(video, 100, 100, 102, 103);
        drag(video, 100, 100, 300, 110);
        drag(video, 100, 200, 110, 100);
        waitFor("MotorCtrl", () -> dev.motorSteps().size() == 2);
        // The step is built the way the screen builds it: a double ratio cast to float, then float
        // arithmetic; with width 358, 200/358*43/358 is about 0.067.
        assertEquals("RL:" + (float) ((double) 200 / width) * 43.0f / 358, dev.motorSteps().get(0));
        // Moving up gives a negative UD step.
        assertTrue(dev.motorSteps().get(1).matches("UD:-0\\.\\d+"));

        // the screen stays on while in front; a recording started over another closes that one
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.pause();
        // Pausing releases the wake lock and resuming takes it again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        VLinkVideo2DView view = (VLinkVideo2DView) video;
        File first = new File(ctx.getCacheDir(), "first.avi");
        view.fileRecorder(first.getPath());
        // Opening a second recording closes the first.
        view.fileRecorder(new File(ctx.getCacheDir(), "second.avi").getPath());
        view.fileRecorderClose();
        // 516 is the empty 512-byte header plus at least 4 more bytes.
        assertTrue(first.length() >= 516);
        RealViewCalimetTX433Test.frames(first);

        // full screen asks for the main stream, back for the sub stream
        v.findViewById(R.id.imageButtonFullScreen).performClick();
        waitFor("main stream", () -> dev.videoChannel() == 0);
        v.findViewById(R.id.imageButtonFullScreen).performClick();
        waitFor("sub stream", () -> dev.videoChannel() == 2);

        // speaker and microphone: the device decodes the app's audio and sends it back
        v.findViewById(R.id.imageButtonPlayback).performClick();
        v.findViewById(R.id.imageButtonMic).performClick();
        // More than 3 echoes means audio made the round trip repeatedly, not once by chance.
        waitFor("audio", () -> dev.audioEchoed() > 3);

        // a message longer than a chunk goes in pieces the device joins again
        VLinkClientRender r = new VLinkClientRender(vd.vLinkClient, new Handler());
        // 2500 characters make the JSON longer than one chunk.
        String name = new String(new char[2500]).replace('\0', 'n');
        assertTrue(r.sendJson(VLinkCommand.deviceMotorCtrl(name, 1)) > 0);
        waitFor("joined", () -> dev.motorSteps().size() == 3);
        // The device reports the rejoined step as the name and the value 1.0.
        assertEquals(name + ":1.0", dev.motorSteps().get(2));
        // Releases the render's link reference so the stop below can drop the link.
        r.destroy();

        dev.stop();
        // Stopping the device drops the link, which finishes the screen and shows the device off
        // line.
        waitFor("off line", () -> v.isFinishing() && vd.getShowMsg(ctx).equals(ctx.getString(R.string.str_linkoffline)));
        c.pause().stop().destroy();
    }
}
