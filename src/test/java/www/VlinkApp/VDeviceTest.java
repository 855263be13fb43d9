package www.VlinkApp;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VDeviceTest {
    // The status the device list shows for each link state: linking, link online, identifying,
    // video ready, password error, offline; a live link wins over the last error; a Bluetooth
    // device shows its Bluetooth status instead.
    @Test
    public void showMsgOfLinkStates() {
        AppTestHelper.restart();
        Context c = RuntimeEnvironment.getApplication();
        // a Bluetooth-only cid: no link threads change the state under the test
        VDevice d = new VDevice(c, String.format("BH%014d", System.nanoTime() % 100000000000000L), "pw", "Shed", "", 0, "");
        d.device.bleDevice.isBle = false;
        int[] sts = {0, 1, 3, 8, 9, 10000001, 10000002};
        int[] shown = {R.string.str_linking, R.string.str_linking, R.string.str_linkonline, R.string.str_linkidfing,
                R.string.str_videoenable, R.string.str_connect_pwd_err, R.string.str_linkoffline};
        for (int i = 0; i < sts.length; i++) {
            d.device.linkStatus = sts[i];
            assertEquals("linkStatus " + sts[i], c.getString(shown[i]), d.getShowMsg(c));
        }
        d.device.connected = true;
        assertEquals(c.getString(R.string.str_videoenable), d.getShowMsg(c));
        d.device.bleDevice.isBle = true;
        d.device.bleDevice.strstatus = c.getString(R.string.str_blefinddevice);
        assertEquals(c.getString(R.string.str_blefinddevice), d.getShowMsg(c));
    }
}
