package www.VlinkApp;

import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.LocalFileListMgr;

/**
 * The recordings of a VLink device: it has no file service, so these are the ones the app made
 * of it, in its local video folder. Listed and played as SYWMediaPlayer does.
 */
public class VLinkMediasPlayer extends SYWMediaPlayer {

    @Override
    protected void loadList() {
        showList(LocalFileListMgr.getFileList(FilePathManager.getCamVideoPath(vDevice.device.strcid), ".avi", false));
    }

    @Override
    protected void openRecording(String name) {
        play(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + name);
    }
}
