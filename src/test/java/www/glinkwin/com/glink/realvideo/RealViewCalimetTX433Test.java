package www.glinkwin.com.glink.realvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.AccountServer;
import standin.SsudpDevice;
import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealViewCalimetTX433Test {
    private final String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
    private final String name = "Garage " + cid.substring(10);
    private SsudpDevice dev;
    private SmartDoorMainActivity main;
    private VDevice vd;

    /** An account with the SSUDP device bound, logged in from the app's start, the device online in the list. */
    @Before
    public void startApp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        dev = SsudpDevice.add(cid, "dpw-" + cid);
        String account = "u" + System.nanoTime() + "@calimet.test";
        long h = AccountServer.client(null, account.getBytes(), "secret1".getBytes());
        assertEquals(0, AccountServer.registerReq(h));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(AccountServer.TAG);
        Matcher m = Pattern.compile("\\(register\\): (\\d{6})").matcher(log.get(log.size() - 1).msg);
        assertTrue(m.find());
        assertEquals(0, AccountServer.register(h, m.group(1).getBytes()));
        assertEquals(0, AccountServer.login(h));
        assertEquals(0, AccountServer.bindDevice(h, cid.getBytes(), ("dpw-" + cid).getBytes(), name.getBytes()));

        Load load = Robolectric.buildActivity(Load.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class, shadowOf(load).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.accountedit)).setText(account);
        ((EditText) login.findViewById(R.id.passwordedit)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        Intent next = await(() -> shadowOf(login).getNextStartedActivity());
        main = Robolectric.buildActivity(SmartDoorMainActivity.class, next).setup().get();
        vd = await(() -> SSUDPClientGroup.getInstance().getDevice(cid));
        await(() -> vd.device.connected && vd.sclient.tx433 != null);
    }

    @After
    public void stopDevice() {
        dev.setOnline(false);
    }

    private static <T> T await(Supplier<T> s) {
        long end = System.currentTimeMillis() + 30000;
        for (T v = s.get(); ; v = s.get()) {
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the device's cover in the list: the live view opens. */
    private ActivityController<RealViewCalimetTX433> openLiveView() {
        GridView grid = (GridView) main.findViewById(R.id.camGridView);
        int pos = 0;
        while (SSUDPClientGroup.getInstance().getDevice(pos) != vd)
            pos++;
        grid.getAdapter().getView(pos, null, grid).findViewById(R.id.image_backgroud).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(RealViewCalimetTX433.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(RealViewCalimetTX433.class, it).setup();
    }

    /** Exit, as the phone closes the screen: the activity goes and its video surface with it. */
    private static void exit(ActivityController<RealViewCalimetTX433> c) {
        c.get().findViewById(R.id.imageButtonExit).performClick();
        c.pause().stop().destroy();
        c.get().mView.surfaceDestroyed(c.get().mView.getHolder());
    }

    private static File[] files(String dir, String suffix) {
        File[] fs = new File(dir).listFiles((d, n) -> n.endsWith(suffix) && !n.equals("face.jpg"));
        return fs == null || fs.length == 0 ? null : fs;
    }

    // J10: the live view shows the device's video; photo, record, drag and rotate work.
    @Test
    public void liveView() throws Exception {
        ActivityController<RealViewCalimetTX433> c = openLiveView();
        RealViewCalimetTX433 a = c.get();
        await(() -> a.mView.mDecoder.videow == SsudpDevice.W);

        a.findViewById(R.id.imageButtonPhoto).performClick();
        BufferedImage photo = ImageIO.read(await(() -> files(FilePathManager.getCamPhotoPath(cid), ".jpg"))[0]);
        assertEquals(SsudpDevice.W, photo.getWidth());
        for (int i = 0; i < 8; i++) {
            int want = SsudpDevice.BARS[i], got = photo.getRGB(i * SsudpDevice.W / 8 + 20, 50);
            for (int s = 0; s < 24; s += 8)
                assertEquals("bar " + i, want >> s & 0xff, got >> s & 0xff, 24);
        }

        a.findViewById(R.id.imageButtonRecord).performClick();
        File rec = await(() -> files(FilePathManager.getCamVideoPath(cid), ".avi"))[0];
        long size = await(() -> rec.length() > 4096 ? rec.length() : null);
        await(() -> rec.length() > size);
        a.findViewById(R.id.imageButtonRecord).performClick();

        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 130, 105, 0));
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 160, 110, 0));
        await(() -> dev.received().contains("motor 60 0"));

        a.findViewById(R.id.imageButtonRotate).performClick();
        exit(c);
        assertEquals(SsudpDevice.W, ImageIO.read(new File(FilePathManager.getCamPhotoPath(cid), "face.jpg")).getWidth());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(FilePathManager.deviceDatabaseName, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cur = db.rawQuery("SELECT routate FROM device WHERE cid = ?", new String[]{cid})) {
            assertTrue(cur.moveToFirst());
            assertEquals(1, cur.getInt(0));
        }
        ActivityController<RealViewCalimetTX433> c2 = openLiveView();
        assertEquals(1, c2.get().mClient.device.rotate);
        c2.get().findViewById(R.id.imageButtonRotate).performClick();
        assertEquals(0, c2.get().mClient.device.rotate);
        exit(c2);
    }

    private static void addRemote(RealViewCalimetTX433 a, String label) {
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

    // J11: remotes added are kept by the device, listed again after reopening; delete; door button.
    @Test
    public void remotes() {
        ActivityController<RealViewCalimetTX433> c = openLiveView();
        addRemote(c.get(), "");
        assertEquals(c.get().getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
        addRemote(c.get(), "Gate");
        addRemote(c.get(), "Barn");
        // the screen gives a device without remotes a first one, "A"
        assertEquals(List.of("A", "Gate", "Barn"), labels(c.get()));
        await(() -> dev.remotes().size() == 3);
        exit(c);

        // the device drops the link and comes back: the app's list is the device's own again
        TX433 before = vd.sclient.tx433;
        dev.setOnline(false);
        await(() -> !vd.device.connected);
        dev.setOnline(true);
        await(() -> vd.sclient.tx433 != before && vd.sclient.tx433 != null);
        c = openLiveView();
        RealViewCalimetTX433 a = c.get();
        assertEquals(List.of("A", "Gate", "Barn"), labels(a));

        ((RadioButton) ((RadioGroup) a.findViewById(R.id.segmented5)).getChildAt(2)).performClick();
        a.findViewById(R.id.imageButtonDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("A", "Gate"), labels(a));
        await(() -> !dev.remotes().containsValue("Barn"));

        // slot 1 sends code 2 with the remote's id (its 20 bits that travel)
        ((RadioButton) ((RadioGroup) a.findViewById(R.id.segmented5)).getChildAt(1)).performClick();
        a.findViewById(R.id.doorpanel_ctrl).performClick();
        int id = dev.remotes().entrySet().stream().filter(e -> e.getValue().equals("Gate")).findFirst().get().getKey();
        await(() -> dev.received().contains(String.format("433cmd %06x 2 Gate", id & 0xf0ffff)));
        exit(c);
    }
}
