package www.glinkwin.com.glink.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files of one local folder.
 */
public class LocalFileListMgr {

    /**
     * The files in dir whose names end with ext (any case), sorted by name: their names, or their
     * full paths when fullPath is set. Empty when the folder does not exist.
     */
    public static ArrayList<String> getFileList(String dir, String ext, boolean fullPath) {
        ArrayList<String> list = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files == null)
            return list;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(ext.toLowerCase()))
                list.add(fullPath ? f.getPath() : f.getName());
        }
        Collections.sort(list);
        return list;
    }
}
