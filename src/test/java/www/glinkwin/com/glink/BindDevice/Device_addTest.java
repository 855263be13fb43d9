/*
 * Drives Device_add through its three ways of adding a device: typed id, the device's Wi-Fi
 * hotspot, and Bluetooth. Each path is also followed into the screens it opens. open starts each
 * screen from the intent its caller fired and records that intent in requests. done later uses
 * that intent to hand a result back, so each screen must go through open before done is called on
 * it. shownOnline ends each path by polling the main screen's grid until the new device's name
 * shows with the on-line status.
 */
package www.glinkwin.com.glink.BindDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.BleDevice;
import standin.Hotspot;
import standin.SsudpDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.started;
import static www.glinkwin.com.glink.AppTestHelper.type;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;

@RunWith(RobolectricTestRunner.class)
public class Device_addTest {
    /**
     * Two-letter prefix plus the nanosecond clock mod 10^14, zero-padded to 14 digits, giving a
     * 16-char id that differs between tests; for example prefix "GW" and a clock of 123 give
     * "GW00000000000123".
     */
    static String cid(String prefix) {
        return String.format("%s%014d", prefix, System.nanoTime() % 100000000000000L);
    }

    /** The intent each screen was started with, to hand its result back. */
    static final Map<Activity, Intent> requests = new HashMap<>();

    /**
     * Waits until the caller has started an activity with a component, checks it is c, and builds
     * it through setup so it is created, started and resumed.
     */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
        waitFor(c.getSimpleName() + " started", () -> started(from) != null);
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        ActivityController<T> a = Robolectric.buildActivity(c, it).setup();
        requests.put(a.get(), it);
        return a;
    }

    /** The screen ends: its caller gets the result, then it goes. */
    static void done(ActivityController<?> from, Activity caller) {
        // The screen must have finished by itself before its result is delivered, so a screen that
        // never calls finish fails the wait.
        waitFor(from.get().getClass().getSimpleName() + " ends", from.get()::isFinishing);
        // The result is always RESULT_CANCELED with no data; it is matched to the caller's request
        // by the intent open stored for this screen.
        shadowOf(caller).receiveResult(requests.get(from.get()), Activity.RESULT_CANCELED, null);
        from.pause().stop().destroy();
    }

    /**
     * Before each test the scan returns an empty list, so Device_add's Wi-Fi scan lists only what
     * a test adds later.
     */
    @Before
    public void noWifiYet() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
    }

    /** The main screen's list shows the device by its name, on line. */
    static void shownOnline(SmartDoorMainActivity main, String name) {
        GridView grid = main.findViewById(R.id.camGridView);
        waitFor(name + " on line", () -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each cell is built fresh from the adapter with no recycled view, so the check
                // reads the adapter's data rather than what is drawn.
                View cell = grid.getAdapter().getView(i, null, grid);
                // Both the name and a status starting with the on-line text must match in the same
                // cell.
                if (name.equals(((TextView) cell.findViewById(R.id.device_name)).getText().toString())
                        && ((TextView) cell.findViewById(R.id.camera_sts)).getText().toString()
                        .startsWith(main.getString(R.string.str_videoenable)))
                    return true;
            }
            return false;
        });
    }

    /** The add button of the row of Device_add's list that reads text. */
    static Button row(Device_add add, String text) {
        Button[] b = new Button[1];
        ListView list = add.findViewById(R.id.scanListView);
        waitFor(text + " listed", () -> {
            // Only the list's present child views are searched, so the row must be laid out, not
            // merely in the adapter.
            for (int i = 0; i < list.getChildCount(); i++)
                if (((Button) list.getChildAt(i).findViewById(R.id.add_cid)).getText().toString().equals(text))
                    return (b[0] = list.getChildAt(i).findViewById(R.id.add_cid)) != null;
            return false;
        });
        return b[0];
    }

    /**
     * Builds a connection with the given SSID, BSSID and address and makes it the phone's current
     * Wi-Fi connection as WifiManager reports it.
     */
    static void joinWifi(String ssid, String bssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    // Device_add's checks of the manual entry: each wrong field shows its message and nothing is
    // added; a device already in the list says so.
    @Test
    public void manualEntryChecks() {
        String cid = cid("GW");
        SmartDoorMainActivity main = login(cid, "pw12345", "Front");
        main.findViewById(R.id.device_add).performClick();
        ActivityController<Device_add> ctrl = open(main, Device_add.class);
        Device_add add = ctrl.get();
        // Each case breaks one field: the id cut by one char to 15, a four-char password, an empty
        // name; each row also gives the toast it expects.
        Object[][] cases = {{cid.substring(1), "pw12345", "Door", R.string.str_cid_lens_err},
                {cid("GX"), "pw12", "Door", R.string.str_userpwd_lens_err},
                {cid("GX"), "pw12345", "", R.string.str_devicename_null}};
        for (Object[] c : cases) {
            type(add, R.id.edit_cid, (String) c[0]);
            type(add, R.id.edit_pwd, (String) c[1]);
            type(add, R.id.edit_name, (String) c[2]);
            add.findViewById(R.id.device_save).performClick();
            assertEquals(add.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
            // A refused entry keeps the screen open.
            assertFalse(add.isFinishing());
        }
        // The logged-in account already holds this id, with the password left from the last case,
        // so the device is refused as already in the list.
        type(add, R.id.edit_cid, cid);
        type(add, R.id.edit_name, "Door");
        add.findViewById(R.id.device_save).performClick();
        assertEquals(add.getString(R.string.str_cid_exist), ShadowToast.getTextOfLatestToast());
        ctrl.pause().stop().destroy();
    }

    // A device added by id (typed in lower case), password and name is bound to the account,
    // shows in the list and links.
    @Test
    public void addById() {
        String cid = cid("GW");
        SsudpDevice.add(cid, "pw12345");
        SmartDoorMainActivity main = login();
        main.findViewById(R.id.device_add).performClick();
        ActivityController<Device_add> add = open(main, Device_add.class);
        // The id is typed in lower case, yet the device is bound and shown, so the upper-case id
        // is matched.
        type(add.get(), R.id.edit_cid, cid.toLowerCase());
        type(add.get(), R.id.edit_pwd, "pw12345");
        type(add.get(), R.id.edit_name, "Front door");
        add.get().findViewById(R.id.device_save).performClick();
        done(add, main);
        shownOnline(main, "Front door");
    }

    // A new device's hotspot, found by the Wi-Fi scan (which goes on after a visit to another
    // screen), is given the home network and a new password, bound to the account, and shows in
    // the list on line.
    @Test
    public void addThroughHotspot() throws Exception {
        // The property is set before the hotspot and the app start.
        System.setProperty("device.ap.ip", "127.0.0.1");
        String cid = cid("D5");
        Hotspot spot = Hotspot.start(cid, 5);
        SmartDoorMainActivity main = login();
        joinWifi("HomeNet", "12:34:56:78:9a:bc", "192.168.1.20");
        main.findViewById(R.id.device_add).performClick();
        ActivityController<Device_add> add = open(main, Device_add.class);
        // The screen is stopped before the scan result appears, so the device can only be found
        // once the scan runs again after the screen resumes.
        add.pause().stop();
        Thread.sleep(3500); // the scan loop ends within one pass (up to 3 s)
        ScanResult ap = new ScanResult();
        // cid.substring(12) is the last four of the 16 id chars, the end of the hotspot's SSID.
        ap.SSID = "SmartDoorV2_" + cid.substring(12);
        ap.BSSID = "02:00:00:00:00:01";
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        add.restart().resume();
        row(add.get(), ap.SSID).performClick();
        ActivityController<DeviceWifiConfig> config = open(add.get(), DeviceWifiConfig.class);
        // The SSID field is filled in from the connection joinWifi set, "HomeNet".
        assertEquals("HomeNet", ((EditText) config.get().findViewById(R.id.edit_ssid)).getText().toString());
        type(config.get(), R.id.edit_wifipwd, "home pass");
        type(config.get(), R.id.edit_name, "Garage");
        config.get().findViewById(R.id.config_next).performClick();
        ActivityController<Device_bind_now> bind = open(config.get(), Device_bind_now.class);
        // it sends the user to the Wi-Fi settings, where the phone joins the device's hotspot
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(bind.get()).getNextStartedActivity().getAction());
        // Joining the device's network is what lets the bind screen go on with the device.
        joinWifi(ap.SSID, ap.BSSID, "192.168.8.100");
        Button status = bind.get().findViewById(R.id.btnStatus);
        waitFor("bound", () -> status.getText().toString().equals(main.getString(R.string.str_bind_mydevice_ok)));
        // The hotspot received exactly these three requests, in this order.
        assertEquals(Arrays.asList("GetConfig", "SetConfig", "WifiConnect"), spot.received());
        JSONObject net = spot.net();
        assertEquals("HomeNet", net.getJSONObject("Wifi").getString("ssid"));
        assertEquals("home pass", net.getJSONObject("Wifi").getString("psk"));
        assertEquals("12:34:56:78:9a:bc", net.getJSONObject("Wifi").getString("bssid"));
        // The device is given the app's own password from Param.usrpwd rather than anything typed.
        assertEquals(Param.usrpwd, net.getString("p2ppwd"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Screens are ended from the innermost out, each one's result going to the screen that
        // opened it.
        done(bind, config.get());
        done(config, add.get());
        done(add, main);
        shownOnline(main, "Garage");
        spot.stop();
    }

    // Devices advertising their id and '*' over Bluetooth show in the list; a row sends the
    // home network, a name and a new password over the GATT link, then binds the device.
    @Test
    public void addOverBluetooth() throws Exception {
        String cid = cid("GB");
        BleDevice dev = BleDevice.add(cid + "*", ""), other = BleDevice.add(cid("GC") + "*", "");
        SmartDoorMainActivity main = login();
        main.findViewById(R.id.device_add).performClick();
        ActivityController<Device_add> add = open(main, Device_add.class);
        BluetoothAdapter scanner = SYWBle.getInstance(add.get()).mBluetoothAdapter;
        // Advertising is repeated on each poll until the scanner has seen at least one of the two
        // devices.
        waitFor("scan", () -> dev.advertise(scanner) + other.advertise(scanner) > 0);
        // Only waits for the other device's row, showing both advertisers are listed; that row is
        // not clicked.
        row(add.get(), other.name());
        row(add.get(), cid + "*").performClick();
        ActivityController<DeviceBleConfig> config = open(add.get(), DeviceBleConfig.class);
        type(config.get(), R.id.edit_ssid, "HomeNet");
        type(config.get(), R.id.edit_wifipwd, "home pass");
        type(config.get(), R.id.edit_name, "Back gate");
        config.get().findViewById(R.id.config_next).performClick();
        done(config, add.get());
        // The device received exactly these two requests over the GATT link, in this order.
        assertEquals(Arrays.asList("01", "05"), dev.received());
        assertArrayEquals(new String[] {"HomeNet", "home pass", "Back gate"}, dev.settings());
        assertEquals(Param.usrpwd, dev.password());
        done(add, main);
        shownOnline(main, "Back gate");
    }
}
