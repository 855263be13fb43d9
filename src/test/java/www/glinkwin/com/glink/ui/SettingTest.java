/*
 * Checks log out from Setting under Robolectric. restart runs both before and after the test, so
 * no login state leaks into other tests.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Login.PasswdLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Before
    @After
    public void fresh() {
        restart();
    }

    // Setting's log out ends the app from the main screen; the next start shows the login
    // screen with the account and no password, and logs in by itself no more.
    @Test
    public void logOut() {
        String account = "o" + System.nanoTime() + "@example.org";
        account(account, "secret1");
        PasswdLogin login = loginScreen();
        type(login, R.id.accountedit, account);
        type(login, R.id.passwordedit, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        SmartDoorMainActivity main = next(login, SmartDoorMainActivity.class);

        main.findViewById(R.id.image_setting).performClick();
        // Setting is started for a result with request code 88, and the main screen acts on that
        // result when it comes back.
        assertEquals(88, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Setting setting = next(main, Setting.class);
        setting.findViewById(R.id.setting_logout).performClick();
        // After log out, handing Setting's cancelled result to the main screen ends the process
        // with status 0, which exitStatus captures.
        assertEquals(Integer.valueOf(0), exitStatus(() ->
                shadowOf(main).receiveResult(setting.getIntent(), Activity.RESULT_CANCELED, null)));

        restart();
        PasswdLogin again = loginScreen();
        assertEquals(account, ((EditText) again.findViewById(R.id.accountedit)).getText().toString());
        // The account is kept and the password is cleared.
        assertEquals("", ((EditText) again.findViewById(R.id.passwordedit)).getText().toString());
        // No screen is started, so there is no automatic login.
        assertNull(started(again));
    }
}
