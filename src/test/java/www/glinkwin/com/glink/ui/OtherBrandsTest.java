package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ObveRa.ObveRa_2;
import standin.IotDoor;
import standin.SsudpDevice;
import standin.VLinkDevice;
import www.VlinkApp.VDevice;
import www.VlinkApp.VRealVideo;
import www.VlinkApp.VRealViewJinShangTX433;
import www.VlinkApp.VRealViewLinkCraftTX433;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.IMINetDoor;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.realvideo.IOTZTTX433;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.realvideo.RealViewJinShangTX433;
import www.glinkwin.com.glink.realvideo.RealViewZTTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.vscomm.net.vlink.VLinkParam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class OtherBrandsTest {
    private static final int[] BRANDS = {ObveRa_2.YINGLONG, ObveRa_2.OMKER, ObveRa_2.JETWAY, ObveRa_2.VSAFE,
            ObveRa_2.JUGUANG, ObveRa_2.JINSHANG, ObveRa_2.FUCHANG, ObveRa_2.ZHONGTIAN, ObveRa_2.AIDOOR,
            ObveRa_2.LINKCRAFT, ObveRa_2.ALCANO, ObveRa_2.SMARTDOOR, ObveRa_2.ISEEALL};
    private final String n = "" + System.nanoTime() % 100000000;
    /** A 433 door camera, a camera-door, a plain camera, VLink doors, an IOT door; in this order in the list's walk. */
    private final String[] cids = {"D2" + n, "D1" + n, "D3" + n, "D5" + n, "D7" + n, "IM" + n};
    private SsudpDevice d2, d1, d3;
    private VLinkDevice d5, d7;

    @After
    public void calimet() {
        ObveRa_2.type = ObveRa_2.CALIMET;
        ObveRa_2.init();
        for (SsudpDevice d : new SsudpDevice[]{d2, d1, d3})
            d.setOnline(false);
        d5.stop();
        d7.stop();
    }

    /** Opens the screen, presses its door till the device has the command, closes the screen. */
    private static void door(Intent it, BooleanSupplier received) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> c = (Class<Activity>) Class.forName(it.getComponent().getClassName());
        ActivityController<Activity> ctrl = Robolectric.buildActivity(c, it).setup();
        Activity a = ctrl.get();
        View[] door = {null};
        for (int id : new int[]{R.id.doorpanel_up, R.id.doorpanel_ctrl, R.id.imageButton433})
            door[0] = door[0] != null ? door[0] : a.findViewById(id);
        waitFor(c.getSimpleName(), () -> {
            if (door[0] != null)
                tap(door[0]);
            return received.getAsBoolean();
        });
        if (a.findViewById(R.id.imageButtonExit) != null)
            a.findViewById(R.id.imageButtonExit).performClick();
        ctrl.pause().stop().destroy();
        surfacesGone(a.getWindow().getDecorView());
    }

    /** A finger on the view and off again (some screens act on the touch, others on the click). */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Robolectric never ends a screen's video surface: as the phone does when the screen goes. */
    private static void surfacesGone(View v) {
        if (v instanceof SurfaceView && v instanceof SurfaceHolder.Callback)
            ((SurfaceHolder.Callback) v).surfaceDestroyed(((SurfaceView) v).getHolder());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            surfacesGone(((ViewGroup) v).getChildAt(i));
    }

    /** The list's cell of the device. */
    private static View cell(GridView grid, String cid) {
        int pos = 0;
        while (!SSUDPClientGroup.getInstance().getDevice(pos).device.strcid.equals(cid))
            pos++;
        return grid.getAdapter().getView(pos, null, grid);
    }

    /** The screen's intent with the device as the list hands it over. */
    private static Intent with(Class<?> c, Object device) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
        VLinkParam.pushParam(it, device);
        return it;
    }

    private static BooleanSupplier more(Supplier<List<?>> l, String start) {
        int before = l.get().size();
        return () -> l.get().stream().skip(before).anyMatch(e -> e.toString().startsWith(start));
    }

    /** What the device gets from its screen's door button: a 433 code, a door PDU, RFSend; the cameras only open. */
    private BooleanSupplier sent(String cid) {
        switch (cid.substring(0, 2)) {
            case "D2": return more(() -> d2.received(), "433cmd 10abcd ");
            case "D1": return more(() -> d1.received(), "door 04");
            case "D5": return more(() -> d5.rfSent(), "");
            default: return () -> true;
        }
    }

    // With each brand, its start, login and list screens open; each device of the list leads
    // to the brand's screen for its kind, which sends its door command to the device.
    @Test
    public void brands() throws Exception {
        restart();
        d2 = SsudpDevice.add(cids[0], "pw").addRemote(0x10abcd, "Gate");
        d1 = SsudpDevice.add(cids[1], "pw");
        d3 = SsudpDevice.add(cids[2], "pw");
        d5 = VLinkDevice.add(cids[3], "pw").addRemote(new JSONObject().put("name", "Gate").put("txcode", 0x12345678).put("SwitchDelay", 0));
        d7 = VLinkDevice.add(cids[4], "pw");
        IotDoor.add(cids[5], "pw");
        String account = "u" + System.nanoTime() + "@example.org";
        account(account, "secret1", cids[0], "pw", "a", cids[1], "pw", "b", cids[2], "pw", "c",
                cids[3], "pw", "d", cids[4], "pw", "e", cids[5], "pw", "f");
        Set<String> opened = new HashSet<>();
        SSUDPClientGroup group = null;
        for (int type : BRANDS) {
            ObveRa_2.type = type;
            SmartDoorMainActivity main;
            if (type == BRANDS[0]) {
                PasswdLogin login = loginScreen();
                type(login, R.id.accountedit, account);
                type(login, R.id.passwordedit, "secret1");
                login.findViewById(R.id.btn_login).performClick();
                main = next(login, SmartDoorMainActivity.class);
                group = SSUDPClientGroup.getInstance();
            } else {
                // the account is kept: the start screen goes straight to the list
                Robolectric.buildActivity(PasswdLogin.class).setup();
                main = next(Robolectric.buildActivity(Load.class).setup().get(), SmartDoorMainActivity.class);
            }
            GridView grid = main.findViewById(R.id.camGridView);
            SSUDPClientGroup g = group;
            waitFor("on line", () -> grid.getAdapter().getCount() == cids.length && List.of(cids).stream()
                    .allMatch(cid -> g.getDevice(cid).isIOTClient || g.getDevice(cid).device.connected));
            for (String cid : cids) {
                VDevice vd = group.getDevice(cid);
                while (shadowOf(main).getNextStartedActivity() != null)
                    ; // what the screens before started
                cell(grid, cid).findViewById(R.id.image_backgroud).performClick();
                Intent it = started(main);
                if (it == null) {
                    // Alcano's list opens nothing for an SSUDP device
                    assertTrue(type + " " + cid, type == ObveRa_2.ALCANO && !vd.isVClient && !vd.isIOTClient);
                    continue;
                }
                shadowOf(main).getNextStartedActivity();
                String screen = it.getComponent().getClassName();
                if (vd.isIOTClient)
                    assertEquals(IMINetDoor.class.getName(), screen);
                else if (opened.add(screen + vd.isVClient))
                    door(it, sent(cid));
            }
            if (type == BRANDS[0]) {
                // the name of a device other than an IOT door opens its functions
                cell(grid, cids[0]).findViewById(R.id.layout_device_name).performClick();
                SmartDoorFunctionDlg f = next(main, SmartDoorFunctionDlg.class);
                assertEquals("a", ((TextView) f.findViewById(R.id.func_title)).getText().toString());
            }
        }
        // screens nothing opens, started with what they read
        door(with(RealViewJinShangTX433.class, group.getDevice(cids[0])), sent(cids[0]));
        door(with(RealViewZTTX433.class, group.getDevice(cids[0])), sent(cids[0]));
        door(with(IOTZTTX433.class, group.getDevice(cids[0])), more(() -> d2.received(), "ext 12"));
        door(with(RealView3D.class, group.getDevice(cids[2])), sent(cids[2]));
        door(with(VRealViewJinShangTX433.class, group.getDevice(cids[3])), sent(cids[3]));
        door(with(VRealVideo.class, group.getDevice(cids[4]).vLinkClient), sent(cids[4]));

        // the IOT panel's lock key sends its remote's lock code (8)
        ActivityController<IOTZTTX433> iot = Robolectric.buildActivity(IOTZTTX433.class,
                with(IOTZTTX433.class, group.getDevice(cids[0]))).setup();
        BooleanSupplier locked = more(() -> d2.received(), "433cmd 10abcd 8 ");
        waitFor("lock", () -> {
            iot.get().findViewById(R.id.doorpanel_lock).performClick();
            return locked.getAsBoolean();
        });
        iot.pause().stop().destroy();
        surfacesGone(iot.get().getWindow().getDecorView());
        // LinkCraft: a remote the screen makes for a device without any sends too; a screen
        // started without a device closes at once
        ActivityController<VRealViewLinkCraftTX433> lc = Robolectric.buildActivity(VRealViewLinkCraftTX433.class,
                with(VRealViewLinkCraftTX433.class, group.getDevice(cids[4]))).setup();
        ViewGroup remotes = lc.get().findViewById(R.id.segmented5);
        waitFor("remotes made", () -> remotes.getChildCount() == 4);
        remotes.getChildAt(0).performClick();
        waitFor("RFSend", () -> {
            lc.get().findViewById(R.id.doorpanel_ctrl).performClick();
            return !d7.rfSent().isEmpty();
        });
        lc.pause().stop().destroy();
        surfacesGone(lc.get().getWindow().getDecorView());
        Robolectric.buildActivity(VRealViewLinkCraftTX433.class).create().destroy();
    }
}
