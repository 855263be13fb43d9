/*
 * Builds the app's folder layout under external storage and offers small file and preference
 * helpers. initGlobalPath must run first: it sets the static pathname and the database, config and
 * sound paths. Every getter only concatenates onto pathname, so before that call they return
 * strings starting with "null". Each user gets pathname/username/ holding the eight subfolders of
 * usrFoderName, picked by fixed index in the getters. The remaining helpers delete folders
 * recursively, copy files and store lists in SharedPreferences as Base64 text of Java
 * serialization.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.util.Base64;

public class FilePathManager {
    private static FilePathManager singleton = null;
    private static String folderName;
    public static String pathname;
    public static String deviceDatabaseName;   //默认
    public static String deviceDatabasePath;   //默认
    public static String rtmsgListName;
    public static String rtmsgCfgName;
    public static String pushMsgDatabaseName;
    public static String usrPath;
    public static String soundPath;              //默认目录
    /**
     * Getters address these by index (0 rtmsg through 7 photocache), so reordering or inserting
     * entries changes which folder each getter returns.
     */
    private static final ArrayList<String> usrFoderName
            = new ArrayList<>(Arrays.asList("rtmsg", "camvideo", "camphoto",
            "video", "photo", "document", "videocache", "photocache"));

    public FilePathManager() {

    }

    public String getFacePhotoName(String username) {
        // The face photo lives in the camphoto folder, where the live views save it.
        return pathname+ "/" + username + "/" + usrFoderName.get(2) + "/face.jpg";
    }

    public static String getUsrPath() {
        return pathname + "/";
    }

    /**
     * Same folder as getRtmsgPath, index 0.
     */
    public String getUsrSetingPath(String username) {
        return pathname+ "/" + username + "/" + usrFoderName.get(0);
    }

    public String getUsrPath(String username) {
        return pathname+ "/" + username;
    }

    public static String getRtmsgPath(String username) {
        return pathname+ "/" + username + "/" + usrFoderName.get(0);
    }

    public static String getCamVideoPath(String username) {
        return pathname+ "/" + username + "/" + usrFoderName.get(1);
    }

    public static String getCamPhotoPath(String username) {
        return pathname+ "/" + username + "/" + usrFoderName.get(2);
    }

    public String getVideoPath(String username) {
        return pathname + "/" + username + "/" + usrFoderName.get(3);
    }

    public String getPhotoPath(String username) {
        return pathname + "/" + username + "/" + usrFoderName.get(4);
    }

    public String getDocumentPath(String username) {
        return pathname + "/" + username + "/" + usrFoderName.get(5);
    }

    public static String getCamVideoCachePath(String username) {
        return pathname + "/" + username + "/" + usrFoderName.get(6);
    }

    public static String getPhotoCachePath(String username) {
        return pathname + "/" + username + "/" + usrFoderName.get(7);
    }

    /**
     * mkdir creates only the last level, so pathname must already exist, which initGlobalPath
     * ensures; mkdir results are not checked.
     */
    public static void initUsrPath(String username) {
        File f = new File(pathname + "/" + username + "/");
        if (!f.exists()) {
            f.mkdir();
        }

        for (int i = 0; i < usrFoderName.size(); i++) {
            f = new File(pathname + "/" + username + "/" + usrFoderName.get(i) + "/");
            if (!f.exists()) {
                f.mkdir();
            }
        }
    }

    /**
     * initGlobalPath sets usrPath to pathname, so this removes the same folder initUsrPath builds.
     */
    public static void deleteUsrFolder(String username) {
        DeleteFile(new File(usrPath + "/" + username + "/"));
    }

    /**
     * Depth first: children go before their folder because File.delete does not remove a non-empty
     * directory. listFiles returns null on an I/O error, which is handled like an empty folder.
     */
    public static void DeleteFile(File file) {
        if (file.exists() == false) {
            return;
        } else {
            if (file.isFile()) {
                file.delete();
                return;
            }
            if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile == null || childFile.length == 0) {
                    file.delete();
                    return;
                }
                for (File f : childFile) {
                    DeleteFile(f);
                }
                file.delete();
            }
        }
    }

    /**
     * Besides deleting device.db, it resets folderName, pathname and deviceDatabaseName; the other
     * paths keep their earlier values.
     */
    public static void deleteDeviceDataBase(String fodername) {
        folderName = fodername;
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + folderName;
        deviceDatabaseName = pathname + "/database/device.db";  //database
        File file = new File(deviceDatabaseName);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Clears the "list"+key preference file that saveListArray fills; commit writes synchronously.
     */
    public static void deleteListArray(Context context, String key) {  // 删除 list
        SharedPreferences mSharedPref;

        mSharedPref = context.getSharedPreferences("list" + key, Context.MODE_PRIVATE);
        if( mSharedPref != null) {
            mSharedPref.edit().clear().commit();
        }
    }

    /**
     * The list and its elements must be serializable; on failure the IOException is swallowed and
     * nothing is stored, though the log line still runs.
     */
    public static void saveListArray(Context context, ArrayList list, String key) { //保存 list
        SharedPreferences mSharedPref;
        mSharedPref = context.getSharedPreferences("list" + key,
                Context.MODE_PRIVATE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(list);
            String result = new String(
                    Base64.encodeBase64(baos.toByteArray()));
            SharedPreferences.Editor mEditor = mSharedPref.edit();
            mEditor.putString("list", result);
            mEditor.commit();
        } catch (IOException e) {
        }
        Log.i("ok", "存储成功");
    }

    /**
     * When nothing was stored or the data can't be read back, the result is null, so callers must
     * check it.
     */
    public static ArrayList readListArray(Context context, String key) { // 读取 list
        SharedPreferences mSharedPref;
        mSharedPref = context.getSharedPreferences("list" + key,
                Context.MODE_PRIVATE);
        ObjectInputStream ois = null;
        byte[] mobileBytes = Base64.decodeBase64(mSharedPref
                .getString("list", "").getBytes());

        ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
        try {
            ois = new ObjectInputStream(bais);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList list = null;
        try {
            list = (ArrayList) ois.readObject();
        } catch (Exception e) {
        }
        return list;
    }
    /**
     * Copies in 1444-byte chunks and overwrites newPath; returns false if oldPath is missing or
     * any step throws, and prints the running byte count for each chunk.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
                return true;
            }else {
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Directories are created parent first because mkdir does not make missing parents; usrPath
     * equals pathname, so its step finds the folder already there. Any exception is swallowed,
     * which can leave the paths set while folders are missing.
     */
    public static void initGlobalPath(String fodername) {

        try {
            folderName = fodername;
            pathname = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + folderName;

            deviceDatabasePath = pathname + "/database";
            deviceDatabaseName = pathname + "/database/device.db";  //database
            rtmsgCfgName = pathname + "/database/rtmsg.cfg";
            pushMsgDatabaseName = pathname + "/database/pushmsg.db";  //pushmsg
            usrPath = pathname;
            soundPath = pathname + "/database/sound";
            File f = new File(pathname + "/");
            if (!f.exists()) {
                f.mkdir();
            }

            f = new File(pathname + "/database/");
            if (!f.exists()) {
                f.mkdir();
            }

            f = new File(soundPath);
            if (!f.exists()) {
                f.mkdir();
            }

            f = new File(usrPath + "/");
            if (!f.exists()) {
                f.mkdir();
            }

        }catch(Exception e) {

        }
    }

    /**
     * Created lazily on first call; all paths live in static fields, so the instance holds no
     * state of its own.
     */
    public static FilePathManager getInstance() {
        if (singleton == null) {
            singleton = new FilePathManager();
        }
        return singleton;
    }
}
