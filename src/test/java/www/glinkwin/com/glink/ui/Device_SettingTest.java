/*
 * Drives the device settings screen against an SsudpDevice bound to a new account. startApp logs
 * in through the password screen and waits for the link. openSettings opens Device_Setting from
 * the grid and waits until rtmsg.cfg has come from the device. rule() fills in and saves
 * AlarmRuleSetDlg. Saved settings are checked by reading the device's copy of rtmsg.cfg as
 * little-endian ints and by reopening the screen. Further tests cover a save made while the link
 * is down, followed by one that succeeds, and the removal of the device from the list and the
 * account.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;
import standin.SsudpDevice;
import standin.SsudpDeviceFiles;
import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class Device_SettingTest {
    /**
     * "D2" plus 14 digits of nanoTime gives each test instance its own cid.
     */
    private final String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
    private final String account = "s" + System.nanoTime() + "@calimet.test";
    private SsudpDevice dev;
    private SmartDoorMainActivity main;
    /**
     * Set inside startApp's wait condition, as soon as the group holds the device.
     */
    private VDevice vd;

    /** An account with the SSUDP device bound, logged in from the app's start, the device on line. */
    @Before
    public void startApp() {
        restart();
        dev = SsudpDevice.add(cid, "dpw-" + cid);
        // Creates the account on the account server with this cid, its password and the name Porch
        // bound to it.
        account(account, "secret1", cid, "dpw-" + cid, "Porch");
        PasswdLogin login = loginScreen();
        type(login, R.id.accountedit, account);
        type(login, R.id.passwordedit, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        main = next(login, SmartDoorMainActivity.class);
        // The assignment sits in the condition because the device may appear in the group before
        // it is connected. Both must hold.
        waitFor("device on line", () -> (vd = SSUDPClientGroup.getInstance().getDevice(cid)) != null && vd.device.connected);
    }

    @After
    public void stopDevice() {
        // Each test ends with the device off line, so its link does not carry over into the next
        // test.
        dev.setOnline(false);
    }

    /**
     * Finds vd's index in the group by identity. The grid cell at that index is the one opened.
     */
    private int position() {
        int pos = 0;
        while (SSUDPClientGroup.getInstance().getDevice(pos) != vd)
            pos++;
        return pos;
    }

    /** The list's settings button; the screen has read the device's rtmsg.cfg when this returns. */
    private Device_Setting openSettings() {
        // Deletes the local copy first, so the length check below waits for a fresh download and
        // not a file left by an earlier test.
        new File(FilePathManager.rtmsgCfgName).delete();
        GridView grid = (GridView) main.findViewById(R.id.camGridView);
        grid.getAdapter().getView(position(), null, grid).findViewById(R.id.imageViewSet).performClick();
        Device_Setting s = next(main, Device_Setting.class);
        waitFor("rtmsg.cfg read", () -> new File(FilePathManager.rtmsgCfgName).length() >= IVSConfig.CFG_SIZE);
        // Runs work the screen posted after reading the file, so its rule list is filled before
        // the test inspects it.
        ShadowLooper.idleMainLooper();
        return s;
    }

    private static ListView rules(Device_Setting s) {
        return (ListView) s.findViewById(R.id.ruleListView);
    }

    private static String row(Device_Setting s, int i, int id) {
        ListView lv = rules(s);
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * seedH and seedM are the times the picker must open with. They are compared in minutes, so
     * 23:59 is 23*60+59 = 1439.
     */
    private static void pickTime(AlarmRuleSetDlg d, int id, int h, int m, int seedH, int seedM) {
        d.findViewById(id).performClick();
        TimePickerDialog t = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(seedH * 60 + seedM, ((ShadowTimePickerDialog) shadowOf(t)).getHourOfDay() * 60 + ((ShadowTimePickerDialog) shadowOf(t)).getMinute());
        t.updateTime(h, m);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens AlarmRuleSetDlg from the row (edit) or "add" (row < 0), sets it, saves. */
    private static void rule(Device_Setting s, int row, int[] days, int[] from, int[] to, int type, int repeat, int sw) {
        // A negative row means a new rule through the add button. Otherwise the row's edit button
        // is used.
        if (row < 0)
            s.findViewById(R.id.alarmRuleAdd).performClick();
        else
            rules(s).getAdapter().getView(row, null, rules(s)).findViewById(R.id.textViewEdit).performClick();
        // The dialog is built from the intent Device_Setting tried to start, because the runner
        // does not start it on its own.
        Intent it = shadowOf(s).getNextStartedActivity();
        AlarmRuleSetDlg d = Robolectric.buildActivity(AlarmRuleSetDlg.class, it).setup().get();
        int[] week = {R.id.imageButtonWeek1, R.id.imageButtonWeek2, R.id.imageButtonWeek3, R.id.imageButtonWeek4,
                R.id.imageButtonWeek5, R.id.imageButtonWeek6, R.id.imageButtonWeek7};
        // Day indices 0 to 6 click the week buttons. Each click toggles a day, so days {5, 6} on a
        // new every-day rule turn those two off.
        for (int day : days)
            d.findViewById(week[day]).performClick();
        pickTime(d, R.id.textViewTimeStart, from[0], from[1], from[2], from[3]);
        pickTime(d, R.id.textViewTimeEnd, to[0], to[1], to[2], to[3]);
        ((Spinner) d.findViewById(R.id.spinnerIVSType)).setSelection(type);
        ((Spinner) d.findViewById(R.id.spinnerSound)).setSelection(0);
        ((Spinner) d.findViewById(R.id.spinnerAlarmCnt)).setSelection(repeat - 1);
        // Bit 0 of sw clicks the alarm switch, bit 1 the push switch and bit 2 the sound switch.
        // Each click toggles, so sw 7 flips all three.
        int[] sws = {R.id.switchAlarmEnable, R.id.switchPushEnable, R.id.switchSoundEnable};
        for (int i = 0; i < 3; i++)
            if ((sw >> i & 1) != 0)
                d.findViewById(sws[i]).performClick();
        d.findViewById(R.id.buttonSave).performClick();
        assertTrue(d.isFinishing());
        // Hands the dialog's return back to s with the code and data given here, then runs what
        // that posts.
        shadowOf(s).receiveResult(it, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    // Rules added, edited and deleted, and the dragged detection area, are saved to the
    // device's rtmsg.cfg (with the sound) and come back when the settings open again.
    @Test
    public void rulesAndArea() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        // Putting the file in soundPath lets the dialog offer it as a sound.
        Files.write(new File(FilePathManager.soundPath, "bell.pcm").toPath(), sound);
        Device_Setting s = openSettings();
        assertEquals(0, rules(s).getAdapter().getCount());
        // a new rule starts as every day 00:00-23:59, rule on
        rule(s, -1, new int[]{5, 6}, new int[]{8, 30, 0, 0}, new int[]{18, 0, 23, 59}, 1, 3, 2);
        rule(s, -1, new int[]{}, new int[]{6, 5, 0, 0}, new int[]{7, 10, 23, 59}, 2, 1, 4);
        assertEquals(2, rules(s).getAdapter().getCount());
        // edit the second (its picker starts at its times), delete the first
        rule(s, 1, new int[]{0}, new int[]{21, 15, 6, 5}, new int[]{22, 45, 7, 10}, 0, 9, 7);
        rules(s).getAdapter().getView(0, null, rules(s)).findViewById(R.id.textViewDelete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rules(s).getAdapter().getCount());

        // the area: drag the top-left and bottom-right corners over the live picture
        s.findViewById(R.id.alarmAreaSet).performClick();
        ActivityController<MonitorAreaRealView> ac = Robolectric.buildActivity(MonitorAreaRealView.class,
                shadowOf(s).getNextStartedActivity()).setup();
        MonitorAreaRealView a = ac.get();
        SYWRealVideoViewSSUDP2DGL video = (SYWRealVideoViewSSUDP2DGL) ((ViewGroup) a.findViewById(R.id.videoview)).getChildAt(0);
        View area = ((ViewGroup) a.findViewById(R.id.areaView)).getChildAt(0);
        // the overlay takes the picture's size once the first frame is decoded
        waitFor("video size", () -> a.findViewById(R.id.areaView).getLayoutParams() == a.findViewById(R.id.videoview).getLayoutParams());
        ShadowLooper.idleMainLooper();
        // Drags are in view pixels scaled from a 1280-wide picture. The first moves the corner at
        // 160,120 to 320,200, and the second moves 1120,840 to 960,720.
        int w = area.getWidth();
        drag(area, w * 160 / 1280, w * 120 / 1280, w * 320 / 1280, w * 200 / 1280);
        drag(area, w * 1120 / 1280, w * 840 / 1280, w * 960 / 1280, w * 720 / 1280);
        a.findViewById(R.id.textViewSave).performClick();
        ac.pause().stop().destroy();
        video.surfaceDestroyed(video.getHolder());
        List<Point> want = new ArrayList<>();
        for (Point p : Device_safety_setting.getIVSPoint())
            want.add(new Point(p));
        assertEquals(new Point(320, 200), want.get(0));
        assertEquals(new Point(960, 720), want.get(2));

        s.findViewById(R.id.device_setting_save).performClick();
        // The device logs each command it gets, and "reload" comes after the uploads.
        waitFor("device reloads", () -> dev.received().contains("reload"));
        assertTrue(dev.received().contains("upload /mnt/sdmmc/sound/bell.pcm"));
        assertArrayEquals(sound, Files.readAllBytes(dev.files.file("/mnt/sdmmc/sound/bell.pcm").toPath()));
        ByteBuffer cfg = ByteBuffer.wrap(Files.readAllBytes(dev.files.file(SsudpDeviceFiles.RTMSG_CFG).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // 36 bytes are a 4-byte point count plus 4 points at 8 bytes each (4 + 4*8), followed by
        // one 88-byte rule.
        assertEquals(36 + 88, cfg.limit());
        assertEquals(4, cfg.getInt(0));
        // Point i's x is at 4 + i*8 and its y at 8 + i*8.
        for (int i = 0; i < 4; i++)
            assertEquals(want.get(i), new Point(cfg.getInt(4 + i * 8), cfg.getInt(8 + i * 8)));
        // Monday off, 21:15 to 22:45, type 0, rule and sound off and push on, 9 times
        int[] rule = {cfg.getInt(36), cfg.getInt(40), cfg.getInt(44), cfg.getInt(48), cfg.getInt(52), cfg.getInt(56)};
        // The edited rule began with every day. Toggling day index 0 clears bit 0, leaving 0x7e.
        // Times are seconds after midnight: 21:15 is 76500. A repeat of 9 is spinner position 8.
        assertArrayEquals(new int[]{0x7e, 21 * 3600 + 15 * 60, 22 * 3600 + 45 * 60, 0, 2, 9}, rule);
        // The sound's file name is stored as 8 bytes starting at offset 60.
        assertEquals("bell.pcm", new String(cfg.array(), 60, 8));
        s.finish();

        // a new process starts from IVSConfig's area; the settings read the device's back
        IVSConfig fresh = new IVSConfig();
        for (int i = 0; i < 4; i++)
            Device_safety_setting.getIVSPoint().get(i).set(fresh.ivs_region.get(i).x, fresh.ivs_region.get(i).y);
        Device_Setting s2 = openSettings();
        waitFor("rule read back", () -> rules(s2).getAdapter().getCount() == 1);
        assertEquals(want, Device_safety_setting.getIVSPoint());
        assertTrue(row(s2, 0, R.id.textViewTimeStart).endsWith("21:15"));
        assertTrue(row(s2, 0, R.id.textViewTimeEnd).endsWith("22:45"));
        assertTrue(row(s2, 0, R.id.textViewRepeat).endsWith(":9"));
        // The row shows the rule's sound name after the str_soundname label and a colon.
        assertEquals(s2.getString(R.string.str_soundname) + ":bell.pcm", row(s2, 0, R.id.textViewSoundName));
    }

    // A save that could not reach the device leaves its sound to the next save.
    @Test
    public void soundUploadedAfterFailedSave() throws Exception {
        Files.write(new File(FilePathManager.soundPath, "chime.pcm").toPath(), new byte[]{9, 8, 7});
        Device_Setting s = openSettings();
        rule(s, -1, new int[]{}, new int[]{6, 0, 0, 0}, new int[]{7, 0, 23, 59}, 0, 1, 0);
        // The dialog picked the sound on its own (spinner position 0), so its name is read from
        // the saved rule.
        String sound = Device_safety_setting.getAlarmRule(0).soundName;
        assertTrue(sound.endsWith(".pcm"));
        // The first save is made with the link down, so it cannot reach the device.
        dev.setOnline(false);
        waitFor("link down", () -> !vd.device.connected);
        s.findViewById(R.id.device_setting_save).performClick();
        ShadowLooper.idleMainLooper();
        dev.setOnline(true);
        waitFor("link up", () -> vd.device.connected);
        // The second save, with the link back up, must upload the same sound the failed one could
        // not.
        s.findViewById(R.id.device_setting_save).performClick();
        waitFor("device reloads", () -> dev.received().contains("reload"));
        assertTrue(dev.received().contains("upload /mnt/sdmmc/sound/" + sound));
    }

    /**
     * Sends down, a move to the midpoint, a move to the end and up, at times 0, 40, 80 and 90 ms.
     */
    private static void drag(View v, int x0, int y0, int x1, int y1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // A removed device leaves the list and the account.
    @Test
    public void removeDevice() throws Exception {
        Device_Setting s = openSettings();
        s.findViewById(R.id.device_setting_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());
        // Returns the settings screen's result to main so the list handles the removal.
        shadowOf(main).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor("device gone from the list", () -> SSUDPClientGroup.getInstance().getDevice(cid) == null);
        // its client stops and closes
        waitFor("client closed", () -> vd.sclient.gObj == 0);
        assertEquals(0, ((GridView) main.findViewById(R.id.camGridView)).getAdapter().getCount());

        // Logs in to the account server directly and reads the raw account record; the account
        // must have no own devices left. The handle is freed afterwards.
        long h = AccountServer.client(null, account.getBytes(), "secret1".getBytes());
        assertEquals(0, AccountServer.login(h));
        assertEquals(0, CSCommOuterClass.Account.parseFrom(AccountServer.accountRaw(h)).getOwnDevCount());
        AccountServer.free(h);
    }
}
