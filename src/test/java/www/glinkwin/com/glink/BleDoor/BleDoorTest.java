/*
 * Opens a Bluetooth door from the main list and works it through the door screen chosen for the
 * app's brand, set in ObveRa_2.type before each opening. Three brands are tried in turn on the
 * same door, and the door's state carries from one screen to the next. screen always opens the
 * first grid cell, so the door must be the only device listed.
 */
package www.glinkwin.com.glink.BleDoor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ObveRa.ObveRa_2;
import standin.BleDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class BleDoorTest {
    /**
     * Puts the brand back to CALIMET and reinitialises it after the test, since the test changes
     * the static brand.
     */
    @After
    public void calimet() {
        ObveRa_2.type = ObveRa_2.CALIMET;
        ObveRa_2.init();
    }

    // A Bluetooth door ("BH") the list has seen advertising opens its screen, which gets the
    // key with the device's password from a door slow to answer (the requests repeated meanwhile);
    // the open button reaches the door, and the screen shows it open. Omker's screen likewise, and
    // that of a brand with no layout of its own.
    @Test
    public void opensOverBluetooth() {
        ObveRa_2.type = ObveRa_2.YINGLONG;
        // "BH" plus 14 digits from the clock, a 16-char id that differs between runs.
        String cid = String.format("BH%014d", System.nanoTime() % 100000000000000L);
        // The door answers key requests only after 1000 ms, so the screen has to wait and repeat
        // its requests.
        BleDevice door = BleDevice.add(cid, "pw1234").keyDelay(1000);
        SmartDoorMainActivity main = login(cid, "pw1234", "Garage");
        BluetoothAdapter scanner = SYWBle.getInstance(main).mBluetoothAdapter;
        GridView grid = main.findViewById(R.id.camGridView);
        String found = main.getString(R.string.str_blefinddevice);
        // Advertises on each poll until the scanner has seen the door and the first grid cell's
        // status ends with the found text.
        waitFor("found", () -> door.advertise(scanner) > 0 && grid.getChildCount() > 0
                && ((TextView) grid.getChildAt(0).findViewById(R.id.camera_sts)).getText().toString().endsWith(found));
        ActivityController<BleDoor> ctrl = screen(grid, BleDoor.class);
        BleDoor screen = ctrl.get();
        TextView sts = screen.findViewById(R.id.textViewDoorSts);
        waitFor("closed", () -> sts.getText().toString().equals(screen.getString(R.string.str_ble_door_closed)));
        screen.findViewById(R.id.doorpanel_up).performClick();
        waitFor("open", () -> sts.getText().toString().equals(screen.getString(R.string.str_ble_door_opened)));
        // The first request the door received is "01", and "04" came later, after the open button.
        assertEquals("01", door.received().get(0));
        assertTrue(door.received().contains("04"));
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        ctrl.pause().stop().destroy();

        // Omker's screen sends a command when its button is pressed down
        ObveRa_2.type = ObveRa_2.OMKER;
        // The door is still open from the screen before, so this screen starts by showing it open.
        ActivityController<BleDoorOmker> omker = screen(grid, BleDoorOmker.class);
        TextView sts2 = omker.get().findViewById(R.id.textViewDoorSts);
        waitFor("open", () -> sts2.getText().toString().equals(screen.getString(R.string.str_ble_door_opened)));
        View close = omker.get().findViewById(R.id.doorpanel_dn);
        // A touch down then up on the close view, both at the same point.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("closed", () -> sts2.getText().toString().equals(screen.getString(R.string.str_ble_door_closed)));
        assertTrue(door.received().contains("06"));
        omker.pause().stop().destroy();

        // a brand with no Bluetooth-door layout of its own gets the plain one
        ObveRa_2.type = ObveRa_2.JETWAY;
        ActivityController<BleDoor> jetway = screen(grid, BleDoor.class);
        TextView sts3 = jetway.get().findViewById(R.id.textViewDoorSts);
        // The door is closed again from the Omker screen, so the plain screen starts closed.
        waitFor("closed", () -> sts3.getText().toString().equals(screen.getString(R.string.str_ble_door_closed)));
        jetway.get().findViewById(R.id.doorpanel_up).performClick();
        waitFor("open", () -> sts3.getText().toString().equals(screen.getString(R.string.str_ble_door_opened)));
        jetway.pause().stop().destroy();
    }

    /**
     * Clicks the background image of the grid's first cell and builds the activity it starts after
     * checking that activity is c.
     */
    static <T extends Activity> ActivityController<T> screen(GridView grid, Class<T> c) {
        grid.getChildAt(0).findViewById(R.id.image_backgroud).performClick();
        Intent it = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(c, it).setup();
    }
}
