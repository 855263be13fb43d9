package www.glinkwin.com.glink.database;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * Local store of the devices and their alarm messages, in SQLite files at FilePathManager's
 * database paths (initGlobalPath must have run).
 * Table device: one row per device met, cid, name, pwd, msgid (alarm counter read so far),
 * routate (picture turned) and nouser (1 = in the guest's own list).
 * Table pushmsg: the alarm records of each device, one per cid and date.
 */
public class DataBase {
    private static final String TAG = "DataBase";
    private static DataBase singleton = null;

    public static DataBase getInstance() {
        if (singleton == null) {
            singleton = new DataBase();
        }
        return singleton;
    }

    private SQLiteDatabase openDevice() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FilePathManager.deviceDatabaseName, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS device (cid TEXT PRIMARY KEY, name TEXT, pwd TEXT,"
                + " msgid INTEGER DEFAULT 0, routate INTEGER DEFAULT 0, nouser INTEGER DEFAULT 0)");
        return db;
    }

    private SQLiteDatabase openPushMsg() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FilePathManager.pushMsgDatabaseName, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS pushmsg (cid TEXT, filedate INTEGER, read INTEGER,"
                + " isdownload INTEGER, deleted INTEGER, type INTEGER, date INTEGER,"
                + " video_offset INTEGER, msgtext TEXT, imageName TEXT, videoName TEXT,"
                + " UNIQUE (cid, date))");
        return db;
    }

    /**
     * Puts the devices into SSUDPClientGroup: the account's own devices, or for a guest the
     * guest's list. Devices already in the group stay as they are, so it can run again after a
     * change. VDevice makes Handlers, so a call from a plain thread (the main screen's
     * auto-login) hands the work to the main looper and returns at once.
     */
    public void deviceInit(final Context ctx) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deviceInit(ctx);
                }
            });
            return;
        }
        ArrayList<String[]> devices = new ArrayList<String[]>();
        if (ObveRa_2.nouser) {
            SQLiteDatabase db = openDevice();
            Cursor c = db.rawQuery("SELECT cid, name, pwd FROM device WHERE nouser = 1", null);
            while (c.moveToNext()) {
                devices.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
            c.close();
            db.close();
        } else {
            for (CSCommOuterClass.Device d : UsrMgr.getInstance(ctx).m_account.getOwnDevList()) {
                devices.add(new String[]{d.getCid().toStringUtf8(), d.getDevName().toStringUtf8(),
                        d.getP2PPwd().toStringUtf8()});
            }
        }
        Log.e(TAG, "deviceInit: " + devices.size() + " devices, nouser=" + ObveRa_2.nouser);
        for (String[] d : devices) {
            addToGroup(ctx, d[0], d[1], d[2], 0);
        }
    }

    /**
     * Stores a device added by hand or just bound (a guest's goes into the guest's list) and puts
     * it into SSUDPClientGroup, so the main screen sees the list grow.
     */
    public synchronized void addDevice(Context ctx, String cid, String name, String pwd) {
        int nouser = ObveRa_2.nouser ? 1 : 0;
        SQLiteDatabase db = openDevice();
        db.execSQL("UPDATE device SET name = ?, pwd = ?, nouser = MAX(nouser, ?) WHERE cid = ?",
                new Object[]{name, pwd, nouser, cid});
        db.close();
        addToGroup(ctx, cid, name, pwd, nouser);
    }

    /**
     * A device not yet in the table gets its row; the group's new VDevice takes the stored alarm
     * counter and picture turn, and the device's folders are made.
     */
    private synchronized void addToGroup(Context ctx, String cid, String name, String pwd, int nouser) {
        int msgid = 0;
        int routate = 0;
        SQLiteDatabase db = openDevice();
        db.execSQL("INSERT OR IGNORE INTO device (cid, name, pwd, nouser) VALUES (?, ?, ?, ?)",
                new Object[]{cid, name, pwd, nouser});
        Cursor c = db.rawQuery("SELECT msgid, routate FROM device WHERE cid = ?", new String[]{cid});
        if (c.moveToFirst()) {
            msgid = c.getInt(0);
            routate = c.getInt(1);
        }
        c.close();
        db.close();
        FilePathManager.initUsrPath(cid);

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("cid", cid);
            jobj.put("pwd", pwd);
            jobj.put("name", name);
            jobj.put("uuid", appUuid(ctx));
            jobj.put("shared", 0);
            jobj.put("customer", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SSUDPClientGroup group = SSUDPClientGroup.getInstance(ctx);
        if (group.addDevice(jobj)) {
            VDevice vDevice = group.getDevice(cid);
            vDevice.device.localMsgid = msgid;
            vDevice.device.rotate = routate;
        }
    }

    /**
     * The id this phone logs in to devices with, made once per install.
     */
    private static String appUuid(Context ctx) {
        String uuid = GlobalValue.Read(ctx, "uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            GlobalValue.Write(ctx, "uuid", uuid);
        }
        return uuid;
    }

    /**
     * set is "column=value" as the callers write it, e.g. "msgid=12" or "routate=1"; the value
     * goes in as a parameter.
     */
    public synchronized void updateDevice(String cid, String set) {
        int eq = set.indexOf('=');
        SQLiteDatabase db = openDevice();
        db.execSQL("UPDATE device SET " + set.substring(0, eq) + " = ? WHERE cid = ?",
                new Object[]{set.substring(eq + 1), cid});
        db.close();
    }

    /**
     * Small per-device settings of the live views ("rotate", "tx433-selected"); 0 when never
     * saved.
     */
    public static int getDeviceValueInt(Context ctx, String cid, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("device-" + cid, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static void saveDeviceValue(Context ctx, String cid, String key, int value) {
        SharedPreferences sp = ctx.getSharedPreferences("device-" + cid, Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    /**
     * The device's alarm messages, newest first. Each map holds the table's columns (numbers as
     * Integer, texts as String), except "read", a String "0"/"1", and "isdownload", a Boolean.
     */
    public synchronized List<Map<String, Object>> getPushMsgList(String cid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        SQLiteDatabase db = openPushMsg();
        Cursor c = db.rawQuery("SELECT * FROM pushmsg WHERE cid = ? ORDER BY date DESC", new String[]{cid});
        while (c.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    map.put(c.getColumnName(i), c.getInt(i));
                } else {
                    map.put(c.getColumnName(i), c.getString(i));
                }
            }
            map.put("read", String.valueOf(map.get("read")));
            map.put("isdownload", Integer.valueOf(1).equals(map.get("isdownload")));
            list.add(map);
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * set is "column=value" as for updateDevice, e.g. "read=1"; date picks the message.
     */
    public synchronized void updatePushMsg(String cid, String date, String set) {
        int eq = set.indexOf('=');
        SQLiteDatabase db = openPushMsg();
        db.execSQL("UPDATE pushmsg SET " + set.substring(0, eq) + " = ? WHERE cid = ? AND date = ?",
                new Object[]{set.substring(eq + 1), cid, date});
        db.close();
    }

    /**
     * The device's whole message list is imported on every visit, so a message already stored
     * (same cid and date) is skipped and keeps its read mark.
     */
    public synchronized void pushMsgInsert(String cid, int filedate, int read, int isdownload, int deleted,
                                           int type, int date, int video_offset, String msgtext,
                                           String imageName, String videoName) {
        SQLiteDatabase db = openPushMsg();
        db.execSQL("INSERT OR IGNORE INTO pushmsg (cid, filedate, read, isdownload, deleted, type, date,"
                        + " video_offset, msgtext, imageName, videoName) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{cid, filedate, read, isdownload, deleted, type, date, video_offset, msgtext,
                        imageName, videoName});
        db.close();
    }
}
