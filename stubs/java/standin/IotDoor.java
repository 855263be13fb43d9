package standin;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for an IOT door gateway ("IM..." cids) as IMIClient reaches it: a VLink host (see
 * {@link VLinkDevice.Link}) taking JSON requests on tag 0x90, each stamped with "SN" (a request
 * sent again with the same SN is a repeat and is not acted on twice). It drives up to MaxNum key
 * devices (doors, gates), each with an ID, a name (Base64 of UTF-8, as the app sends it) and a
 * KeyType (10001 one key, 20002 open/close, 30003 open/stop/close, 40004 open/stop/close/lock;
 * KeyAction's Key is the index in that order).
 *
 * Requests: GetDescriptor (UID = the revision of the key device list; when the app's UID is
 * current the descriptor comes with no device types: keep the cache), GetDevices, GetStatus,
 * KeyAction, AddDevice, ModifyDevice, RemoveDevice. Each change of the list raises UID. Errno:
 * 0 done, 11 the device (ID, or for a rename the name) exists, 12 no room (MaxNum), 13 no such
 * device, 15 bad parameters. A moving door goes through its states in steps of 25% every
 * {@link #STEP_MS} and pushes each as {"REQ":"Status"} to every link. Status codes as the app's
 * strings: door 11 closed, 12 open, 13 opening, 14 closing, 15 stopped, 17 locked; alarm 31
 * none; error 51 none.
 */
public final class IotDoor extends Devices.VLinkHostBase<IotDoor.DoorLink> {
    private static final String TAG = "IotDoor";
    public static final int CLOSED = 11, OPEN = 12, OPENING = 13, CLOSING = 14, STOPPED = 15, LOCKED = 17;
    public static final int NO_ALARM = 31, NO_ERROR = 51;
    public static final int OK = 0, EXISTS = 11, LIMITED = 12, NO_DEVICE = 13, PARAM_ERROR = 15;
    public static final int HOST_TYPE = 1, DEVICE_TYPE = 101, MAX_NUM = 4;
    private static final int[] KEY_TYPES = {10001, 20002, 30003, 40004};
    private static final String[][] KEYS = {{"OPEN"}, {"OPEN", "CLOSE"}, {"OPEN", "STOP", "CLOSE"},
        {"OPEN", "STOP", "CLOSE", "LOCK"}};

    /** Time a door takes for a quarter of its travel. */
    private static final int STEP_MS = 300;

    private static final Map<String, IotDoor> doors = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService motors = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "iot-door-motors");
        t.setDaemon(true);
        return t;
    });

    static {
        Devices.add(cid -> {
            IotDoor d = doors.get(cid);
            return d != null && d.online ? d : null;
        });
    }

    /** Puts a gateway with this cid and password on line, with no key devices. */
    public static IotDoor add(String cid, String pwd) {
        IotDoor d = new IotDoor(cid, pwd);
        IotDoor old = doors.put(cid, d);
        if (old != null)
            old.stop();
        return d;
    }

    /** One key device and its door. */
    public static final class Key {
        public final int id;
        public String name;
        public final int keyType;
        public int status = CLOSED;
        public int progress = 0;
        /** Where a moving door is going (OPEN, CLOSED or LOCKED when it locks on arrival). */
        int target;
        ScheduledFuture<?> motion;

        Key(int id, String name, int keyType) {
            this.id = id;
            this.name = name;
            this.keyType = keyType;
        }

        /** The name in plain text. */
        public String plainName() {
            return plain(name);
        }
    }

    private int uid = 1;
    private final Map<Integer, Key> keys = new LinkedHashMap<>();
    private final List<String> actions = new ArrayList<>();

    private IotDoor(String cid, String pwd) {
        super(cid, pwd);
    }

    // ---- what tests set and read ----

    /** Adds a key device (plain name). */
    public synchronized IotDoor addKey(int id, String name, int keyType) {
        keys.put(id, new Key(id, Base64.encodeToString(name.getBytes(), Base64.NO_WRAP), keyType));
        uid++;
        return this;
    }

    /** The key devices, in the order they were added. */
    public synchronized List<Key> keys() {
        return new ArrayList<>(keys.values());
    }

    public synchronized Key key(int id) {
        return keys.get(id);
    }

    /** The key actions done, as "account:ID:KEY". */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    @Override
    DoorLink newLink(Devices.Sink sink) {
        return new DoorLink(sink);
    }

    final class DoorLink extends VLinkDevice.Link {
        /** The last SN taken on this link (replies and pushes carry it). */
        int sn = -1;

        DoorLink(Devices.Sink sink) {
            super("iot-door-" + cid, sink);
        }

        @Override
        void message(int tag, byte[] data) {
            if (tag != VLinkDevice.TAG_JSON)
                return;
            try {
                JSONObject req = new JSONObject(new String(data));
                JSONObject res;
                synchronized (IotDoor.this) {
                    if (req.has("SN") && req.getInt("SN") == sn)
                        return;
                    sn = req.optInt("SN", sn);
                    res = request(req, req.optString("REQ"));
                }
                reply(res);
            } catch (JSONException e) {
                Log.e(TAG, cid + ": bad JSON " + new String(data), e);
            }
        }

        private JSONObject request(JSONObject req, String name) throws JSONException {
            JSONObject res = new JSONObject().put("RES", name).put("SN", sn);
            if (name.equals("ConnectUUID"))
                return new JSONObject().put("RES", name);
            res.put("UID", uid);
            JSONArray in = req.optJSONArray(name.equals("KeyAction") ? "Actions" : "Devices");
            JSONArray out = new JSONArray();
            switch (name) {
                case "GetDescriptor":
                    JSONArray types = new JSONArray();
                    if (req.optInt("UID") != uid) {
                        JSONArray subset = new JSONArray();
                        for (int t : KEY_TYPES)
                            subset.put(new JSONObject().put("KeyType", t));
                        types.put(new JSONObject().put("Type", DEVICE_TYPE).put("MaxNum", MAX_NUM).put("MinNum", 0)
                                .put("Subset", subset));
                    }
                    return res.put("Descriptor", new JSONObject().put("UID", uid)
                            .put("Host", new JSONObject().put("Type", HOST_TYPE)).put("Devices", types));
                case "GetDevices":
                    for (Key k : keys.values())
                        out.put(new JSONObject().put("ID", k.id).put("Name", k.name).put("KeyType", k.keyType));
                    return res.put("Devices", out);
                case "GetStatus":
                    for (int i = 0; in != null && i < in.length(); i++) {
                        Key k = keys.get(in.getJSONObject(i).optInt("ID", -1));
                        out.put(k == null ? errno(in.getJSONObject(i).optInt("ID", -1), NO_DEVICE) : status(k));
                    }
                    return res.put("Devices", out);
                case "KeyAction":
                    String user = req.optJSONObject("User") == null ? "" : req.getJSONObject("User").optString("Account");
                    for (int i = 0; in != null && i < in.length(); i++)
                        out.put(keyAction(in.getJSONObject(i).optInt("ID", -1), in.getJSONObject(i).optInt("Key", -1), user));
                    return res.put("Devices", out);
                case "AddDevice":
                case "ModifyDevice":
                case "RemoveDevice":
                    if (in == null || in.length() == 0)
                        return res.put("Errno", PARAM_ERROR);
                    for (int i = 0; i < in.length(); i++)
                        out.put(change(name, in.getJSONObject(i)));
                    return res.put("UID", uid).put("Devices", out);
                default:
                    return res.put("Errno", PARAM_ERROR);
            }
        }

        @Override
        void ended() {
            synchronized (IotDoor.this) {
                links.remove(this);
            }
        }
    }

    private static JSONObject errno(int id, int e) throws JSONException {
        return new JSONObject().put("ID", id).put("Errno", e);
    }

    private JSONObject status(Key k) throws JSONException {
        return new JSONObject().put("ID", k.id).put("DoorStatus", k.status).put("AlarmType", NO_ALARM)
                .put("ErrorType", NO_ERROR).put("DoorProgress", k.progress);
    }

    private static String plain(String b64) {
        try {
            return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** AddDevice, ModifyDevice or RemoveDevice of one entry: its ID and Errno. */
    private JSONObject change(String name, JSONObject d) throws JSONException {
        JSONObject data = d.optJSONObject("Data");
        int id = name.equals("AddDevice") ? (data == null ? -1 : data.optInt("ID", -1)) : d.optInt("ID", -1);
        if (id < 0)
            return errno(id, PARAM_ERROR);
        if (name.equals("RemoveDevice")) {
            Key k = keys.remove(id);
            if (k == null)
                return errno(id, NO_DEVICE);
            if (k.motion != null)
                k.motion.cancel(false);
            uid++;
            return errno(id, OK);
        }
        String newName = data == null ? "" : data.optString("Name");
        String plainName = plain(newName);
        if (plainName.isEmpty() || plainName.length() > 16)
            return errno(id, PARAM_ERROR);
        for (Key k : keys.values()) {
            if (k.id != id && plain(k.name).equals(plainName) && name.equals("ModifyDevice"))
                return errno(id, EXISTS);
        }
        if (name.equals("ModifyDevice")) {
            Key k = keys.get(id);
            if (k == null)
                return errno(id, NO_DEVICE);
            k.name = newName;
            uid++;
            return errno(id, OK);
        }
        if (keys.containsKey(id))
            return errno(id, EXISTS);
        if (keys.size() >= MAX_NUM)
            return errno(id, LIMITED);
        int keyType = data.optInt("KeyType");
        if (d.optInt("Type") != DEVICE_TYPE || keyIndex(keyType) < 0)
            return errno(id, PARAM_ERROR);
        keys.put(id, new Key(id, newName, keyType));
        uid++;
        return errno(id, OK);
    }

    private static int keyIndex(int keyType) {
        for (int i = 0; i < KEY_TYPES.length; i++) {
            if (KEY_TYPES[i] == keyType)
                return i;
        }
        return -1;
    }

    /** Presses key n of device id: the door starts moving (or stops, or locks). */
    private JSONObject keyAction(int id, int n, String user) throws JSONException {
        Key k = keys.get(id);
        if (k == null)
            return errno(id, NO_DEVICE);
        String[] names = KEYS[keyIndex(k.keyType)];
        if (n < 0 || n >= names.length)
            return errno(id, PARAM_ERROR);
        String key = names[n];
        actions.add(user + ":" + id + ":" + key);
        if (names.length == 1)
            key = k.status == OPEN || k.status == OPENING ? "CLOSE" : "OPEN";
        switch (key) {
            case "OPEN":
                move(k, OPEN);
                break;
            case "CLOSE":
                move(k, CLOSED);
                break;
            case "LOCK":
                if (k.status == CLOSED)
                    set(k, LOCKED);
                else
                    move(k, LOCKED);
                break;
            default:
                if (k.motion != null) {
                    k.motion.cancel(false);
                    k.motion = null;
                    set(k, STOPPED);
                }
                break;
        }
        return errno(id, OK);
    }

    /** Starts the door towards target (OPEN, CLOSED, or LOCKED: closes, then locks). */
    private void move(Key k, int target) {
        boolean up = target == OPEN;
        if (k.motion != null) {
            k.motion.cancel(false);
            k.motion = null;
        }
        if (k.progress == (up ? 100 : 0)) {
            set(k, target == LOCKED ? LOCKED : up ? OPEN : CLOSED);
            return;
        }
        k.target = target;
        set(k, up ? OPENING : CLOSING);
        k.motion = motors.scheduleAtFixedRate(() -> step(k), STEP_MS, STEP_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void step(Key k) {
        if (k.motion == null || keys.get(k.id) != k)
            return;
        boolean up = k.target == OPEN;
        k.progress = Math.max(0, Math.min(100, k.progress + (up ? 25 : -25)));
        if (k.progress == (up ? 100 : 0)) {
            k.motion.cancel(false);
            k.motion = null;
            if (k.target == LOCKED) {
                set(k, CLOSED);
                k.status = LOCKED;
            } else {
                k.status = k.target;
            }
        }
        set(k, k.status);
    }

    /** Sets the door's status and pushes it to every link. */
    private void set(Key k, int status) {
        k.status = status;
        for (DoorLink l : new ArrayList<>(links)) {
            try {
                JSONObject push = new JSONObject().put("REQ", "Status").put("SN", l.sn).put("UID", uid)
                        .put("Devices", new JSONArray().put(status(k)));
                l.worker.execute(() -> l.reply(push));
            } catch (JSONException | RejectedExecutionException e) {
                Log.e(TAG, cid + ": status not pushed", e);
            }
        }
    }
}
