/*
 * Works an IOT door and its key devices through IMINetDoor, IMIDeviceEdit and IMIDeviceAddModify.
 * Each screen is built from the intent the screen before it started, and the door records what
 * reaches it. The test runs in order: status and opening, then a key added, renamed and added
 * again, then two keys removed. Each step relies on the keys left by the one before it.
 */
package www.glinkwin.com.glink.BleDoor;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.IotDoor;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.IMIDeviceAddModify;
import www.glinkwin.com.glink.ui.IMIDeviceEdit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;
import static www.VlinkApp.VRealViewCalimetTX433Test.open;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class IMINetDoorTest {
    // An IOT door from the list: its status, the open key (opening, then open), and a key
    // device added, renamed (a name in use is refused, another one taken) and removed at the door.
    @Test
    public void doorAndKeys() {
        String cid = "IM" + System.nanoTime() % 100000000;
        // The door starts with a single key, at index 0, named "Garage".
        IotDoor door = IotDoor.add(cid, "pw1234").addKey(0, "Garage", 30003);
        // The door is added to a fresh login and its row in the list, found by its name, is
        // opened.
        Intent it = open(login(cid, "pw1234", "Door " + cid), "Door " + cid);
        assertEquals(IMINetDoor.class.getName(), it.getComponent().getClassName());
        IMINetDoor screen = Robolectric.buildActivity(IMINetDoor.class, it).setup().get();
        TextView sts = screen.findViewById(R.id.textViewDoorSts);
        waitFor("closed", () -> sts.getText().toString().equals(screen.getString(R.string.str_door_sts_code_11)));
        screen.findViewById(R.id.key3_open).performClick();
        List<String> seen = new ArrayList<>();
        // Records the status text each time it changes, so the order of states passed through can
        // be checked, not just the last one.
        waitFor("open", () -> {
            String t = sts.getText().toString();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t))
                seen.add(t);
            return t.equals(screen.getString(R.string.str_door_sts_code_12));
        });
        // The status passes through exactly three texts, ending in open.
        assertEquals(Arrays.asList(screen.getString(R.string.str_door_sts_code_18),
                screen.getString(R.string.str_door_sts_code_13), screen.getString(R.string.str_door_sts_code_12)), seen);
        assertEquals(IotDoor.OPEN, door.key(0).status);
        // sent and sent again with the same SN: done once
        assertEquals(1, door.actions().size());

        screen.findViewById(R.id.mgr_edit).performClick();
        ActivityController<IMIDeviceEdit> edit = Robolectric.buildActivity(IMIDeviceEdit.class, shadowOf(screen).getNextStartedActivity()).setup();
        edit.get().findViewById(R.id.add).performClick();
        ActivityController<IMIDeviceAddModify> add = Robolectric.buildActivity(IMIDeviceAddModify.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
        // the screen left and come back to still gets the door's answers
        add.pause().stop().restart().resume();
        ((EditText) add.get().findViewById(R.id.editTextName)).setText("Side");
        add.get().findViewById(R.id.save).performClick();
        waitFor("added", () -> add.get().isFinishing());
        add.pause().stop().destroy();
        assertEquals("Side", door.key(1).plainName());

        edit.pause().resume();
        // The view with this computed id opens the modify screen used to rename key 1, the "Side"
        // key just added.
        edit.get().findViewById(1153416 + 1).performClick();
        // The key's name at the door changes only after the save succeeds.
        ActivityController<IMIDeviceAddModify> ren = Robolectric.buildActivity(IMIDeviceAddModify.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
        EditText name = ren.get().findViewById(R.id.editTextName);
        name.setText("Garage");
        ren.get().findViewById(R.id.save).performClick();
        // A name already held by another key is refused; the name field and save button are
        // enabled again once the answer comes back.
        waitFor("refused", () -> name.isEnabled() && ren.get().findViewById(R.id.save).isEnabled());
        name.setText("Side door");
        ren.get().findViewById(R.id.save).performClick();
        waitFor("renamed", () -> ren.get().isFinishing());
        ren.pause().stop().destroy();
        // The second name is accepted and the key at index 1 now carries it.
        assertEquals("Side door", door.key(1).plainName());

        edit.get().findViewById(R.id.add).performClick();
        ActivityController<IMIDeviceAddModify> add2 = Robolectric.buildActivity(IMIDeviceAddModify.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
        ((EditText) add2.get().findViewById(R.id.editTextName)).setText("Back");
        add2.get().findViewById(R.id.save).performClick();
        waitFor("added", () -> add2.get().isFinishing());
        add2.pause().stop().destroy();

        // two removed: the second asked for while the answer to the first redraws the rows
        edit.pause().resume();
        ViewGroup rows = edit.get().findViewById(R.id.tableNew);
        // Three rows, one per key: Garage, Side door and Back.
        assertEquals(3, rows.getChildCount());
        // The views with ids 8952200 + 1 and + 2 each ask to remove a key, shown by a confirm
        // dialog after each click.
        edit.get().findViewById(8952200 + 1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second removal is asked for at once, before the first one's answer has redrawn the
        // rows.
        edit.get().findViewById(8952200 + 2).performClick();
        waitFor("first removed", () -> rows.getChildCount() == 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> rows.getChildCount() == 1);
        assertEquals(1, door.keys().size());
        // Only the first key, "Garage", is left at the door.
        assertEquals("Garage", door.keys().get(0).plainName());
    }
}
