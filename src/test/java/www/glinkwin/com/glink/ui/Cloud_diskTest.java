/*
 * Walks the device file browser the way a user would. An SsudpDevice gets a card file and the
 * account logs in. The file button opens Cloud_disk, and tapRow moves through folders by matching
 * each row's exact text. A recording is downloaded and handed to AviFilePlayer, whose intent must
 * point into the device's document folder and hold the same bytes. An SSUDPFtp on the same client
 * then deletes a file in a folder with an accented name, and a cancelled upload must leave the
 * transfer not busy.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.SsudpDevice;
import standin.SsudpDeviceFiles;
import www.VlinkApp.VRealViewCalimetTX433Test;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayerTest;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.next;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

@RunWith(RobolectricTestRunner.class)
public class Cloud_diskTest {
    /** Taps the row showing text once the list shows it. */
    static void tapRow(ListView lv, String text) {
        // A one-element array lets the polling lambda record the index it found.
        int[] at = {-1};
        waitFor(text + " listed", () -> {
            // Every poll rescans all rows, and the last row whose item equals the text wins.
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (text.equals(lv.getAdapter().getItem(i)))
                    at[0] = i;
            return at[0] >= 0;
        });
        shadowOf(lv).performItemClick(at[0]);
    }

    // The file button lists the device's card; a recording in a sub-folder downloads and opens.
    @Test
    public void deviceFiles() throws Exception {
        // The 14-digit suffix comes from nanoTime mod 10^14, so each run gets its own 16-character
        // cid.
        String cid = String.format("D2%014d", System.nanoTime() % 100000000000000L);
        SsudpDevice dev = SsudpDevice.add(cid, "pw");
        // The accented folder under usr is listed and emptied at the end of the test.
        File note = dev.files.file("/mnt/sdmmc/usr/été/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        SmartDoorMainActivity main = VRealViewCalimetTX433Test.login(cid, "pw", "Door");
        SYWMediaPlayerTest.tap(main, cid, R.id.imageViewFileMgr);
        Cloud_disk disk = next(main, Cloud_disk.class);
        ListView lv = disk.findViewById(R.id.cloud_disk_list);
        tapRow(lv, "usr/");
        tapRow(lv, "camvideo/");
        File rec = dev.files.file(SsudpDeviceFiles.VIDEO).listFiles()[0];
        // A file row is its name, two spaces, then its size in bytes in parentheses.
        tapRow(lv, rec.getName() + "  (" + rec.length() + ")");

        waitFor("player started", () -> AppTestHelper.started(disk) != null);
        Intent it = shadowOf(disk).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), it.getComponent().getClassName());
        File got = new File(it.getStringExtra("fileName"));
        // The download must land in the document folder kept for this cid.
        assertEquals(new File(FilePathManager.getInstance().getDocumentPath(cid), rec.getName()), got);
        assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(got.toPath()));

        // names in other letters: a folder lists, a file is deleted
        tapRow(lv, "..");
        tapRow(lv, "été/");
        // Two rows means ".." plus note.txt with its size of 3.
        waitFor("été listed", () -> lv.getAdapter().getCount() == 2 && "note.txt  (3)".equals(lv.getAdapter().getItem(1)));
        SSUDPFtp ftp = new SSUDPFtp(SSUDPClientGroup.getInstance().getDevice(cid).sclient);
        ftp.deleteFile("/mnt/sdmmc/usr/été/note.txt");
        waitFor("deleted", () -> !note.exists());
        // an upload given up leaves the transfer free
        assertEquals(0, ftp.uploadFile(got.getPath(), "/mnt/sdmmc/usr/up.avi", 1, null));
        ftp.cancelUpload();
        assertFalse(ftp.isBusy());
        ftp.destroy();
        // Takes the device off line so its link does not reach into later tests.
        dev.setOnline(false);
    }
}
