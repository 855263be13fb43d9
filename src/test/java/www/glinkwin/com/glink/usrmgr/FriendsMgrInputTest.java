package www.glinkwin.com.glink.usrmgr;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountServer;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class FriendsMgrInputTest {
    // A logged-in user adds a friend by account: an unknown one gets the "no such user"
    // dialog, a known one is added on the server and the screen closes with result 88.
    @Test
    public void addFriend() {
        String friend = "f" + System.nanoTime() + "@example.org";
        account(friend, "secret2");
        SmartDoorMainActivity main = login();
        FriendsMgrInput f = Robolectric.buildActivity(FriendsMgrInput.class).setup().get();
        type(f, R.id.edit_account, "nobody" + System.nanoTime() + "@example.org");
        f.findViewById(R.id.ok).performClick();
        waitFor("no such user", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有这个用户", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(f, R.id.edit_account, " " + friend + " ");
        f.findViewById(R.id.ok).performClick();
        waitFor("added", f::isFinishing);
        assertEquals(88, shadowOf(f).getResultCode());
        long h = AccountServer.client(null, UsrMgr.getInstance(main).usrAccount().getBytes(), "secret1".getBytes());
        assertEquals(0, AccountServer.login(h));
        // the server takes away only a friend it holds
        assertEquals(0, AccountServer.removeFriend(h, friend.getBytes()));
        AccountServer.free(h);
    }
}
