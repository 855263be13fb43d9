/*
 * Drives the LinkCraft switch settings end to end under Robolectric. The relay screen opens
 * LinkCraftSwitchSeting, which opens LinkCraftSwitchTimer to make a timer, and saving the settings
 * sends the timers to the test VLinkDevice. start and ends link two screens as the phone would:
 * start clicks a button and builds the screen from the intent it fired, and ends hands the
 * finished screen's result back to its caller. ObveRa_2.type is static and shared by all tests, so
 * each test sets it and the @After puts it back.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ObveRa.ObveRa_2;
import standin.VLinkDevice;
import www.VlinkApp.VRealViewLinkCraftTX433;
import www.calimet.com.calimet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static www.VlinkApp.VRealViewCalimetTX433Test.login;
import static www.VlinkApp.VRealViewCalimetTX433Test.open;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class LinkCraftSwitchSetingTest {
    /**
     * Puts the brand back to CALIMET and reinitialises it, so whatever runs next does not inherit
     * LINKCRAFT.
     */
    @After
    public void calimet() {
        ObveRa_2.type = ObveRa_2.CALIMET;
        ObveRa_2.init();
    }

    /** The screen that the button of from starts. */
    static <T extends Activity> ActivityController<T> start(Activity from, int button, Class<T> c) {
        // Robolectric does not launch the next screen by itself: the click only records the
        // intent. That intent is read back and checked to name c, and only then is the screen
        // built from it with setup (create, start, resume).
        from.findViewById(button).performClick();
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(c, it).setup();
    }

    /** The screen ends: its result goes back to the caller. */
    static void ends(ActivityController<?> screen, Activity caller) {
        // Waits for the screen to finish on its own. receiveResult then gives the caller the
        // request it was started for and the code and data the screen set, which Robolectric would
        // otherwise never deliver.
        waitFor("ends", screen.get()::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
    }

    // A LinkCraft relay (UartComm) gets its one switch; a timer cancelled with the Back key
    // adds nothing, a timer saved (07:30, days 1 and 7, On) is listed and sent to the device (RFAdd).
    @Test
    public void switchTimerSaved() throws Exception {
        ObveRa_2.type = ObveRa_2.LINKCRAFT;
        // A new id each run, D5 and up to eight digits, so devices left from earlier runs do not
        // clash.
        String cid = "D5" + System.nanoTime() % 100000000;
        VLinkDevice dev = VLinkDevice.add(cid, "pw1234").relay(0);
        Intent it = open(login(cid, "pw1234", "Relay " + cid), "Relay " + cid);
        assertEquals(VRealViewLinkCraftTX433.class.getName(), it.getComponent().getClassName());
        ActivityController<VRealViewLinkCraftTX433> view = Robolectric.buildActivity(VRealViewLinkCraftTX433.class, it).setup();
        // The remote count reaching 1 shows that the relay screen created its one switch on the
        // device, which the settings screen then reads.
        waitFor("switch", () -> view.get().findViewById(R.id.imageButtonClick).getVisibility() == View.VISIBLE
                && dev.remotes().length() == 1);

        ActivityController<LinkCraftSwitchSeting> set = start(view.get(), R.id.imageButtonClick, LinkCraftSwitchSeting.class);
        // The title changes to the switch's name once the settings screen has read it from the
        // device.
        waitFor("RFRead", () -> ((TextView) set.get().findViewById(R.id.titleName)).getText().toString().equals("A"));
        ViewGroup jobs = set.get().findViewById(R.id.tableNew);

        ActivityController<LinkCraftSwitchTimer> timer = start(set.get(), R.id.add, LinkCraftSwitchTimer.class);
        // Back cancels the timer, so the result that ends delivers must leave tableNew empty; the
        // count of 1 after the save below confirms it.
        timer.get().onBackPressed();
        ends(timer, set.get());

        timer = start(set.get(), R.id.add, LinkCraftSwitchTimer.class);
        TimePicker picker = timer.get().findViewById(R.id.timePicker);
        picker.setHour(7);
        picker.setMinute(30);
        timer.get().findViewById(R.id.week1).performClick();
        timer.get().findViewById(R.id.week7).performClick();
        timer.get().findViewById(R.id.toggleButton).performClick();
        // Saved as 07:30 on days 1 and 7, with the toggle turned On.
        timer.get().findViewById(R.id.buttonSave).performClick();
        ends(timer, set.get());
        assertEquals(1, jobs.getChildCount());
        assertEquals("07:30", ((TextView) jobs.getChildAt(0).findViewById(R.id.textDate)).getText().toString());

        set.get().findViewById(R.id.buttonSaves).performClick();
        // Only buttonSaves sends the timers: the screen finishes and the device's first remote
        // gains TMJobs.
        waitFor("RFAdd", () -> set.get().isFinishing() && dev.remotes().optJSONObject(0).has("TMJobs"));
        JSONArray tms = dev.remotes().getJSONObject(0).getJSONArray("TMJobs");
        assertEquals(1, tms.length());
        JSONObject job = tms.getJSONObject(0);
        // Minutes since midnight: 7 * 60 + 30 = 450.
        assertEquals(450, job.getInt("TMS"));
        // One bit per day starting from bit 0: day 1 is 1 and day 7 is 64, so 1 + 64 = 65.
        assertEquals(65, job.getInt("WeekMask"));
        assertEquals("On", job.getString("Status"));
        assertEquals(1, job.getInt("Enable"));
        // A weekly timer carries no Date.
        assertFalse(job.has("Date"));
        set.pause().stop().destroy();
        view.pause().stop().destroy();
        dev.stop();
    }

    // At 12 timers no more can be added until one is deleted; a click delay left empty is
    // not taken, and the screen stays.
    @Test
    public void fullTimerList() throws Exception {
        ObveRa_2.type = ObveRa_2.LINKCRAFT;
        String cid = "D5" + System.nanoTime() % 100000000;
        JSONArray tms = new JSONArray();
        // Twelve weekly timers at 0, 60, ..., 660 minutes, each with WeekMask 127 for all seven
        // days.
        for (int i = 0; i < 12; i++)
            tms.put(new JSONObject().put("TMS", 60 * i).put("WeekMask", 127).put("Status", "On").put("Enable", 1));
        VLinkDevice dev = VLinkDevice.add(cid, "pw1234").relay(0).addRemote(new JSONObject()
                .put("name", "A").put("txcode", 0x1234).put("SwitchDelay", 0).put("TMJobs", tms));
        ActivityController<VRealViewLinkCraftTX433> view = Robolectric.buildActivity(VRealViewLinkCraftTX433.class,
                open(login(cid, "pw1234", "Relay " + cid), "Relay " + cid)).setup();
        waitFor("switch", () -> view.get().findViewById(R.id.imageButtonClick).getVisibility() == View.VISIBLE);
        ActivityController<LinkCraftSwitchSeting> set = start(view.get(), R.id.imageButtonClick, LinkCraftSwitchSeting.class);
        ViewGroup jobs = set.get().findViewById(R.id.tableNew);
        waitFor("RFRead", () -> jobs.getChildCount() == 12);
        // Twelve is the limit, so the add button is hidden.
        assertEquals(View.GONE, set.get().findViewById(R.id.add).getVisibility());
        // The view with this id deletes one row, and dropping below twelve brings the add button
        // back.
        set.get().findViewById(8952200).performClick();
        assertEquals(11, jobs.getChildCount());
        assertEquals(View.VISIBLE, set.get().findViewById(R.id.add).getVisibility());

        ((EditText) set.get().findViewById(R.id.editTextms)).setText("");
        // Click mode with an empty delay is refused, so the save leaves the screen open.
        set.get().findViewById(R.id.radioButtonSwitchClick).performClick();
        set.get().findViewById(R.id.buttonSaves).performClick();
        assertFalse(set.get().isFinishing());
        set.pause().stop().destroy();
        view.pause().stop().destroy();
        dev.stop();
    }
}
