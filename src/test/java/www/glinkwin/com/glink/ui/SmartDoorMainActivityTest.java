/*
 * Robolectric test of the main screen in guest mode. guest() goes from the login screen through
 * the no-register button to SmartDoorMainActivity. names() reads the shown device names out of the
 * grid's adapter. The test adds a device through AddManual and reads the list both before and
 * after restart(). fresh() calls restart() before and after every test, so each test starts from,
 * and leaves behind, the state that call sets up.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BindDevice.AddManual;
import www.glinkwin.com.glink.Login.PasswdLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class SmartDoorMainActivityTest {
    @Before
    @After
    public void fresh() {
        restart();
    }

    /** The names the main screen's device list shows. */
    static List<String> names(SmartDoorMainActivity main) {
        // Builds each cell with getView(i, null, grid), so no view is recycled, and reads its
        // device_name text. The names come in adapter order, and the list is empty when the
        // adapter holds no devices.
        GridView grid = main.findViewById(R.id.camGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.device_name)).getText().toString());
        return names;
    }

    static SmartDoorMainActivity guest() {
        PasswdLogin login = loginScreen();
        login.findViewById(R.id.noregister).performClick();
        return next(login, SmartDoorMainActivity.class);
    }

    // Without an account, "+" opens AddManual; the device added there shows in the list and
    // is there again after a restart.
    @Test
    public void guestAddsDevice() {
        SmartDoorMainActivity main = guest();
        pause(500); // the main screen's start-up thread must leave guest mode alone
        main.findViewById(R.id.device_add).performClick();
        AddManual add = next(main, AddManual.class);
        // "C1" plus the low 14 digits of nanoTime, zero-padded to 16 characters; for example,
        // nanoTime 123 gives "C100000000000123". Repeated runs therefore use differing ids.
        String cid = String.format("C1%014d", System.nanoTime() % 100000000000000L);
        type(add, R.id.edit_cid, cid);
        type(add, R.id.edit_pwd, "devpwd1");
        type(add, R.id.edit_name, "Front door");
        add.findViewById(R.id.device_save).performClick();
        assertTrue(add.isFinishing());
        // Robolectric does not hand AddManual's result back by itself, so the test delivers it;
        // the list is expected to show the device even with RESULT_CANCELED and no data.
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Front door"), names(main));

        // Between the two guest() calls the app is restarted, so the second list cannot come from
        // the first activity.
        restart();
        assertEquals(List.of("Front door"), names(guest()));
    }
}
