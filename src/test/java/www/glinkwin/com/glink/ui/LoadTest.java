package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.Login.PasswdLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    @Before
    public void fresh() {
        AppTestHelper.restart();
    }

    // J1: on a fresh install the splash hands over to the login screen.
    @Test
    public void freshInstallOpensLogin() {
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(PasswdLogin.class.getName(), next.getComponent().getClassName());
        PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.accountedit));
        assertNotNull((EditText) login.findViewById(R.id.passwordedit));
        assertNotNull(login.findViewById(R.id.btn_login));
        assertNotNull(login.findViewById(R.id.noregister));
    }
}
