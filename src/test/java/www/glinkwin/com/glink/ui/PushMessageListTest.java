/*
 * Tests alarm messages from an SSUDP device to the message list, and the record format and store
 * behind them. alarmMessages walks the app flow: login, the alarm title in the device's cell, the
 * device's menu, then PushMessageList with snapshots and video downloads, and finally the title
 * cleared once the messages are read. alarmRecords parses one rtmsg.lst record from hand-built
 * bytes. It then checks that DataBase skips duplicates and keeps read flags per device. status and
 * row render a fresh cell on each call, so their text always reflects the current state.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.SsudpDevice;
import standin.SsudpDeviceFiles;
import www.VlinkApp.VDevice;
import www.VlinkApp.VRealViewCalimetTX433Test;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayerTest;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPRTMSG;
import www.vscomm.net.vlink.VLinkParam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class PushMessageListTest {
    /** The status line of the device's cell in the list. */
    static String status(SmartDoorMainActivity main, VDevice vd) {
        GridView grid = main.findViewById(R.id.camGridView);
        int pos = 0;
        // Compares the group's devices by identity and loops until one matches, so vd must be in
        // the group.
        while (SSUDPClientGroup.getInstance().getDevice(pos) != vd)
            pos++;
        // A new view from the adapter with nothing to reuse, so the text is the current status.
        return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.camera_sts)).getText().toString();
    }

    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    // Two new alarms raise the list's alarm title; the device's menu opens its messages with
    // their snapshots; an alarm's video downloads and plays; the messages count as read after.
    @Test
    public void alarmMessages() {
        // D2 followed by 14 zero-padded digits, new each run.
        String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
        SsudpDevice dev = SsudpDevice.add(cid, "pw");
        // an alarm before the app first met the device: the app takes it as seen
        dev.alarm("Old alarm");
        dev.setOnline(false);
        SmartDoorMainActivity main = VRealViewCalimetTX433Test.login(cid, "pw", "Door");
        // the device links once the list listens to it (the list takes the first count as seen)
        waitFor("list listening", () -> SSUDPClientGroup.getInstance().getDevice(cid) != null
                && SSUDPClientGroup.getInstance().getDevice(cid).sclient.handlerArrayList.contains(CameraGridViewListCalimet.mhandler));
        // The device comes online only once the list's handler is registered. The first count the
        // list sees is then the old alarm's, which it takes as seen (localMsgid 1).
        dev.setOnline(true);
        waitFor("count seen", () -> SSUDPClientGroup.getInstance().getDevice(cid).device.localMsgid == 1);
        VDevice vd = SSUDPClientGroup.getInstance().getDevice(cid);
        // the phone's notification sound, which the list plays on an alarm
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        dev.alarm("Motion at the door");
        dev.alarm("Door opened");
        // Two new alarms after the one already seen, so the title ends with the count 2 and a
        // closing bracket.
        String title = main.getString(R.string.str_alarmtitle) + "2]";
        waitFor("alarm title", () -> status(main, vd).endsWith(title));

        Intent it = new Intent(main, SmartDoorFunctionDlg.class);
        VLinkParam.pushParam(it, vd);
        SmartDoorFunctionDlg menu = Robolectric.buildActivity(SmartDoorFunctionDlg.class, it).setup().get();
        // The menu shows the same alarm title as the cell.
        assertEquals(title, ((TextView) menu.findViewById(R.id.func_alarm)).getText().toString());
        menu.findViewById(R.id.func_message).performClick();
        ActivityController<PushMessageList> c = Robolectric.buildActivity(PushMessageList.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        PushMessageList list = c.get();
        ListView lv = list.findViewById(R.id.msgListView);
        File photos = new File(FilePathManager.getCamPhotoPath(cid));
        // Three messages, the old alarm and the two new ones, each with a snapshot saved under the
        // device's photo path.
        waitFor("messages and snapshots", () -> lv.getAdapter().getCount() == 3 && photos.list().length == 3);
        // Newest first.
        assertEquals("Door opened", ((TextView) row(lv, 0).findViewById(R.id.pushmsg_text)).getText().toString());
        assertEquals("Motion at the door", ((TextView) row(lv, 1).findViewById(R.id.pushmsg_text)).getText().toString());
        for (int i = 0; i < 3; i++)
            assertEquals(SsudpDevice.W / 4, ((BitmapDrawable) ((ImageView) row(lv, i).findViewById(R.id.pushmsg_image))
                    .getDrawable()).getBitmap().getWidth());

        // the newest alarm's video: downloaded from the device's recording, played
        row(lv, 0).findViewById(R.id.pushmsg_video).performClick();
        // The played video's width matches the device's recording, and the message is now marked
        // read.
        assertEquals(SsudpDevice.W, SYWMediaPlayerTest.played(list));
        assertEquals("1", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("read"));

        // a recording the device no longer keeps
        for (File f : dev.files.file(SsudpDeviceFiles.VIDEO).listFiles())
            f.delete();
        // With the device's video files deleted, the second message's download fails with the
        // toast the wait matches.
        row(lv, 1).findViewById(R.id.pushmsg_video).performClick();
        waitFor("expired", () -> "下载失败!,文件已过期".equals(ShadowToast.getTextOfLatestToast()));

        list.findViewById(R.id.textViewBack).performClick();
        assertTrue(list.isFinishing());
        c.pause().stop().destroy();
        // Leaving the list clears the alarm title from the cell.
        assertFalse(status(main, vd).contains(main.getString(R.string.str_alarmtitle)));
        dev.setOnline(false);
    }

    // The records of rtmsg.lst and their store: an import adds only the messages not yet stored,
    // and a message read stays read.
    @Test
    public void alarmRecords() {
        // Builds one little-endian record: four ints at offsets 0, 4, 8 and 12, UTF-8 text at 16,
        // the image name at 128, and a 64-byte video name at 192.
        ByteBuffer b = ByteBuffer.allocate(SSUDPRTMSG.RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1700000000).putInt(2).putInt(1700000042).putInt(77);
        b.put(16, "Bewegung vor der Tür".getBytes(StandardCharsets.UTF_8)).put(128, "1700000042.jpg".getBytes());
        byte[] video = new byte[64];
        Arrays.fill(video, (byte) 'v');
        b.put(192, video);
        SSUDPRTMSG r = new SSUDPRTMSG();
        System.arraycopy(b.array(), 0, r.buffer, 0, r.buffer.length);
        // buffer2member fills the fields from buffer; the non-ASCII text checks that UTF-8
        // survives the round trip.
        r.buffer2member();
        assertEquals(List.of(1700000000, 2, 1700000042, 77), List.of(r.file_date, r.type, r.date, r.video_offset));
        assertEquals("Bewegung vor der Tür", r.msgtext);
        assertEquals("1700000042.jpg", r.imageName);
        assertEquals(new String(video), r.videoName);

        FilePathManager.initGlobalPath("SmartDoorBH");
        DataBase db = DataBase.getInstance();
        String cid = "D2" + System.nanoTime(), other = cid + "x";
        // Each pass inserts the same two messages. The second pass must add nothing and must not
        // undo the read flag set in the first.
        for (int pass = 0; pass < 2; pass++) {
            db.pushMsgInsert(cid, r.file_date, 0, 0, 0, r.type, r.date, r.video_offset, r.msgtext, r.imageName, r.videoName);
            db.pushMsgInsert(cid, 1700000000, 0, 0, 0, 0, 1700000100, 0, "later", "b.jpg", "b.avi");
            // Marks the message read, matching it by its date as text.
            if (pass == 0)
                db.updatePushMsg(cid, "1700000042", "read=1");
        }
        // The same date stored under another device id.
        db.pushMsgInsert(other, r.file_date, 0, 0, 0, r.type, r.date, r.video_offset, "elsewhere", "", "");
        List<Map<String, Object>> l = db.getPushMsgList(cid);
        assertEquals(2, l.size());
        // The newest date comes first: 1700000100 before 1700000042.
        assertEquals("later", l.get(0).get("msgtext"));
        assertEquals("0", l.get(0).get("read"));
        assertEquals(r.msgtext, l.get(1).get("msgtext"));
        assertEquals("1", l.get(1).get("read"));
        assertEquals(Boolean.FALSE, l.get(1).get("isdownload"));
        assertEquals("1700000000", l.get(1).get("filedate").toString());
        // The read mark is kept per device, so the other id's message with the same date stays
        // unread.
        assertEquals("0", db.getPushMsgList(other).get(0).get("read"));
    }
}
