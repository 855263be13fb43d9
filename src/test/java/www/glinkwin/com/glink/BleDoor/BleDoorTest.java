package www.glinkwin.com.glink.BleDoor;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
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
    @After
    public void calimet() {
        ObveRa_2.type = ObveRa_2.CALIMET;
        ObveRa_2.init();
    }

    // J21: a Bluetooth door ("BH") the list has seen advertising opens its screen, which gets the
    // key with the device's password; the open button reaches the door, and the screen shows it open.
    @Test
    public void opensOverBluetooth() {
        ObveRa_2.type = ObveRa_2.YINGLONG;
        String cid = String.format("BH%014d", System.nanoTime() % 100000000000000L);
        BleDevice door = BleDevice.add(cid, "pw1234");
        long t0=System.nanoTime();
        SmartDoorMainActivity main = login(cid, "pw1234", "Garage");
        System.err.println("T "+(System.nanoTime()-t0)/1000000+" "+door.received());
        BluetoothAdapter scanner = SYWBle.getInstance(main).mBluetoothAdapter;
        GridView grid = main.findViewById(R.id.camGridView);
        String found = main.getString(R.string.str_blefinddevice);
        waitFor("found", () -> door.advertise(scanner) > 0 && grid.getChildCount() > 0
                && ((TextView) grid.getChildAt(0).findViewById(R.id.camera_sts)).getText().toString().endsWith(found));
        System.err.println("T "+(System.nanoTime()-t0)/1000000+" "+door.received());
        grid.getChildAt(0).findViewById(R.id.image_backgroud).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(BleDoor.class.getName(), it.getComponent().getClassName());
        ActivityController<BleDoor> ctrl = Robolectric.buildActivity(BleDoor.class, it).setup();
        BleDoor screen = ctrl.get();
        System.err.println("T "+(System.nanoTime()-t0)/1000000+" "+door.received());
        TextView sts = screen.findViewById(R.id.textViewDoorSts);
        waitFor("closed", () -> sts.getText().toString().equals(screen.getString(R.string.str_ble_door_closed)));
        System.err.println("T "+(System.nanoTime()-t0)/1000000+" "+door.received());
        screen.findViewById(R.id.doorpanel_up).performClick();
        waitFor("open", () -> sts.getText().toString().equals(screen.getString(R.string.str_ble_door_opened)));
        System.err.println("T "+(System.nanoTime()-t0)/1000000+" "+door.received());
        assertEquals("01", door.received().get(0));
        assertTrue(door.received().contains("04"));
        ctrl.pause().stop().destroy();
    }
}
