/*
 * Runs a firmware update from start to end. The test logs in with an account bound to cid and
 * writes firmware files 104 and 106 into the update folder. A device then comes online and the
 * main list opens UpdateApp. The test waits for the update screen's success text, then compares
 * the device's stored firmware with image 106 and checks the version the client reports. calimet()
 * runs after the test: it puts ObveRa_2 back to CALIMET, empties dir and takes dev offline, so the
 * test must set dir and dev.
 */
package www.glinkwin.com.glink.ui;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import ObveRa.ObveRa_2;
import standin.SsudpDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    private File dir;
    private SsudpDevice dev;

    @After
    public void calimet() {
        ObveRa_2.type = ObveRa_2.CALIMET;
        ObveRa_2.init();
        for (File f : dir.listFiles())
            f.delete();
        dev.setOnline(false);
    }

    private byte[] firmware(int version) throws Exception {
        // Both files are 40000 bytes from a Random seeded by the version, so the same version
        // always gives the same bytes. The head "version=106;" overwrites the first bytes, and the
        // file is named "106.bin".
        byte[] image = new byte[40000];
        new Random(version).nextBytes(image);
        byte[] head = ("version=" + version + ";").getBytes();
        System.arraycopy(head, 0, image, 0, head.length);
        Files.write(new File(dir, version + ".bin").toPath(), image);
        return image;
    }

    // A device comes on line with a firmware older than the newest the phone holds: the list
    // offers the update, the firmware goes to the device, whose new version shows the success.
    @Test
    public void firmwareUpdate() throws Exception {
        restart();
        // Must be set before the login screen opens; calimet() restores the type.
        ObveRa_2.type = ObveRa_2.YINGLONG;
        String cid = "D2" + System.nanoTime() % 100000000;
        String account = "u" + System.nanoTime() + "@example.org";
        account(account, "secret1", cid, "pw", "Gate");
        PasswdLogin login = loginScreen();
        dir = new File(FilePathManager.pathname + SSUDPUpdate.FILE_DIR);
        dir.mkdirs();
        firmware(104);
        // Two images sit in the folder, so the newer one, 106, is the one the device must end up
        // with, and its bytes are kept for the comparison.
        byte[] image = firmware(106);
        type(login, R.id.accountedit, account);
        type(login, R.id.passwordedit, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("list", () -> started(login) != null);
        // The main screen is built from the intent the login started, because Robolectric does not
        // launch it by itself.
        ActivityController<SmartDoorMainActivity> main = Robolectric.buildActivity(SmartDoorMainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();

        // The device is added only after the list is set up, so the list sees it come online.
        dev = SsudpDevice.add(cid, "pw");
        waitFor("offered", () -> started(main.get()) != null);
        // the update screen covers the list, which stops
        main.pause();
        // UpdateApp is built from the intent the main screen started when it offered the update.
        UpdateApp update = Robolectric.buildActivity(UpdateApp.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        TextView text = update.findViewById(R.id.textViewUpdate);
        waitFor("updated", () -> text.getText().toString().equals("升级成功"));
        assertArrayEquals(image, Files.readAllBytes(dev.files.file(SsudpDevice.FIRMWARE).toPath()));
        assertEquals("106", SSUDPUpdate.getInstance().mClient.device.version);
        update.findViewById(R.id.back).performClick();
    }
}
