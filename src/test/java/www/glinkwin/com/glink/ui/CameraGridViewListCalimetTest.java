package www.glinkwin.com.glink.ui;

import android.bluetooth.BluetoothAdapter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.BleDevice;
import standin.Devices;
import standin.IotDoor;
import standin.SsudpDevice;
import standin.VLinkDevice;
import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;
import static www.glinkwin.com.glink.AppTestHelper.restart;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CameraGridViewListCalimetTest {
    /** The phone's notification sound, which the list plays for an alarm. */
    @Before
    public void notificationSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The main screen's list: each cell's name and status text. */
    static Map<String, String> cells(SmartDoorMainActivity main) {
        GridView grid = main.findViewById(R.id.camGridView);
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View c = grid.getAdapter().getView(i, null, grid);
            m.put(((TextView) c.findViewById(R.id.device_name)).getText().toString(),
                    ((TextView) c.findViewById(R.id.camera_sts)).getText().toString());
        }
        return m;
    }

    static void shows(SmartDoorMainActivity main, String name, String status) {
        waitFor(name + ": " + status, () -> cells(main).get(name).startsWith(status));
    }

    // An account's SSUDP, VLink and IOT devices in the list, linking then on line; an alarm,
    // a changed device password, a device gone, and a Bluetooth sighting of a device.
    @Test
    public void devicesAndTheirStatus() throws Exception {
        String n = String.format("%014d", System.nanoTime() % 100000000000000L);
        String s = "D2" + n, v = "D5" + n, io = "IM" + n;
        SsudpDevice sd = SsudpDevice.add(s, "pw-s");
        sd.alarm("old"); // an alarm from before: the app takes the counter as read
        sd.setOnline(false);
        VLinkDevice vd = VLinkDevice.add(v, "pw-v");
        vd.stop();
        IotDoor door = IotDoor.add(io, "pw-i");
        door.stop();
        // the devices' first links hang in the network until the list has been looked at
        CountDownLatch gate = new CountDownLatch(1);
        Devices.Finder hang = cid -> {
            if (cid.endsWith(n))
                try {
                    gate.await(120, TimeUnit.SECONDS); // released at the latest in finally
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            return null;
        };
        Devices.add(hang);
        try {
            SmartDoorMainActivity main = login(s, "pw-s", "Porch", v, "pw-v", "Gate", io, "pw-i", "Garage");
            // VDevice shows a VLink link that has started trying (linkStatus 2) as "link online"
            String linking = main.getString(R.string.str_linking), trying = main.getString(R.string.str_linkonline);
            waitFor("three linking", () -> Map.of("Porch", linking + " ", "Gate", trying + " ", "Garage", trying + " ").equals(cells(main)));
            sd.setOnline(true);
            vd.start();
            door.start();
            gate.countDown();
            String online = main.getString(R.string.str_videoenable);
            for (String name : new String[] {"Porch", "Gate", "Garage"})
                shows(main, name, online);
            sd.alarm("motion");
            shows(main, "Porch", online + main.getString(R.string.str_alarmtitle) + "1]");

            SsudpDevice.add(s, "changed-on-the-device");
            shows(main, "Porch", main.getString(R.string.str_connect_pwd_err));
            vd.stop();
            shows(main, "Gate", main.getString(R.string.str_linkoffline));
            VDevice gateDevice = SSUDPClientGroup.getInstance().getDevice(v);
            BleDevice ble = BleDevice.add(v, "");
            BluetoothAdapter adapter = SYWBle.getInstance(main).mBluetoothAdapter;
            waitFor("scan", () -> ble.advertise(adapter) > 0);
            waitFor("found over Bluetooth", () -> gateDevice.device.bleDevice.bleConnected);
            assertEquals(main.getString(R.string.str_blefinddevice), gateDevice.device.bleDevice.strstatus);
        } finally {
            gate.countDown();
            Devices.remove(hang);
            SsudpDevice.get(s).setOnline(false);
            door.stop();
        }
    }

    /** A notify cmd 1 of the device as SSUDPClient hands it on: stream header, cmd, msgid, info text. */
    static JSONObject notify(String cid, int msgid) throws Exception {
        byte[] info = "lens=180;version=105".getBytes();
        ByteBuffer b = ByteBuffer.allocate(16 + info.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x60 | (12 + info.length) << 8).putInt(1).putInt(msgid).putInt(info.length).put(info);
        return new JSONObject().put("cid", cid).put("data", Base64.encodeToString(b.array(), 0));
    }

    // The alarm title: the first counter a device reports is taken as read (and kept for the next
    // start); a counter ahead of the one read shows how many alarms are new; one behind it (the
    // device was reset) is taken as read.
    @Test
    public void alarmTitleFollowsMessageCounter() throws Exception {
        restart();
        SmartDoorMainActivity main = SmartDoorMainActivityTest.guest();
        String cid = String.format("BH%014d", System.nanoTime() % 100000000000000L);
        DataBase.getInstance().addDevice(main, cid, "Shed", "pw-b");
        CameraGridViewListCalimet list = (CameraGridViewListCalimet) main.getSupportFragmentManager().getFragments().get(0);
        VDevice.Device d = SSUDPClientGroup.getInstance().getDevice(cid).device;
        String title = main.getString(R.string.str_alarmtitle);

        list.notifyProcess(notify(cid, 5));
        assertEquals(5, d.localMsgid);
        assertEquals(" ", d.strAlarmTitle);
        list.notifyProcess(notify(cid, 8));
        assertEquals(5, d.localMsgid);
        assertEquals(title + "3]", d.strAlarmTitle);
        list.notifyProcess(notify(cid, 2));
        list.notifyProcess(notify(cid, 4));
        assertEquals(title + "2]", d.strAlarmTitle);
        // the alarm sound's player goes with the list's view
        MediaPlayer mp = list.mp;
        main.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        restart();
        SmartDoorMainActivityTest.guest();
        assertEquals(2, SSUDPClientGroup.getInstance().getDevice(cid).device.localMsgid);
    }
}
