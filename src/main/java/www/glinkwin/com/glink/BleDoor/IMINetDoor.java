/*
 * Drives a door-controller screen over an IMIClient connection. On each resume it loads a
 * per-device cache from GlobalValue, then walks a fixed sequence of JSON requests: GetDescriptor,
 * then GetDevices, then repeated GetStatus, paced by a one-second MSG_CONNECT tick on the UI
 * Handler. Replies arrive as MSG_JSON_RECVED messages and are parsed in messageProcess; their data
 * is written into the static imiINfoMap cache, persisted, and used to rebuild a row of radio
 * buttons, one per controlled device. The selected button decides which keypad layout is shown,
 * which device GetStatus polls and which device KeyAction requests target, while status replies
 * fill four labels through the stsCode table. onCreate must build the views and Handler before
 * onResume runs, and onStop halts every timer and unregisters the Handler.
 */
package www.glinkwin.com.glink.BleDoor;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ui.IMIDeviceAddModify;
import www.glinkwin.com.glink.ui.IMIDeviceEdit;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.vscomm.net.vlink.IMIClient;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkParam;

/**
 * The activity is both the click listener for the keypad buttons and the checked-change listener
 * for the device button group.
 */
public class IMINetDoor extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private   boolean getPwdOk;
    private boolean connectOk;
    public  static final int IMI_SUCCESS		= 0;
    public  static final int IMI_DEVICE_EXIST	= 11;
    public  static final int IMI_DEVICE_LIMTED	= 12;
    public  static final int IMI_NO_DEVICE		= 13;
    public  static final int IMI_PARAM_ERROR	= 15;
    private int linkTicks = 0;
    private boolean run;
    private static VDevice mDev;
    private ImageView image_mic;
    private TextView tv_back;
    private ImageView image_ring;
    private ImageView image_mute;
    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;
    private String link_string;
    private TextView labeltextViewDoorStsProgress;
    private TextView labelACPowerSts;
    private TextView labelDoorSts;
    private TextView labelBTPowerSts;
    private boolean readyLink;
    private ImageView image_video;
    private int pwderror;
    private JSONObject tx433Json;
    private JSONObject root = new JSONObject();
    /**
     * Built lazily in getKeyCode, keyed by KeyType as a string, listing which key names each
     * keypad type accepts.
     */
    JSONObject keyFunctions = null;
    /**
     * Holds one entry per device button, in the same order as arrDevices, so a list index doubles
     * as the selection index; it is replaced with a new list on each resume.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Index into arrDevices of the selected device; it is restored from GlobalValue in onCreate
     * and saved in onStop under IMISelect_ plus the client cid.
     */
    private int current_select_ctrl = 0;

    public class Status {
        int strid;
        int color;
    }

    final String TAG = "IMNetDoor";
    /**
     * Maps numeric status codes from status messages to string resource IDs. Any code not listed,
     * including -1, makes the update methods blank their label. stsCodeInit fills it once in
     * onCreate.
     */
    Map stsCode = new HashMap<Integer, Integer>();

    void stsCodeInit() {
        stsCode.put(11, R.string.str_door_sts_code_11);
        stsCode.put(12, R.string.str_door_sts_code_12);
        stsCode.put(13, R.string.str_door_sts_code_13);
        stsCode.put(14, R.string.str_door_sts_code_14);
        stsCode.put(15, R.string.str_door_sts_code_15);
        stsCode.put(16, R.string.str_door_sts_code_16);
        stsCode.put(17, R.string.str_door_sts_code_17);
        stsCode.put(18, R.string.str_door_sts_code_18);
        stsCode.put(19, R.string.str_door_sts_code_19);
        stsCode.put(20, R.string.str_door_sts_code_20);
        stsCode.put(21, R.string.str_door_sts_code_21);
        stsCode.put(22, R.string.str_door_sts_code_22);
        stsCode.put(23, R.string.str_door_sts_code_23);
        stsCode.put(24, R.string.str_door_sts_code_24);

        stsCode.put(31, R.string.str_door_sts_code_31);
        stsCode.put(32, R.string.str_door_sts_code_32);
        stsCode.put(33, R.string.str_door_sts_code_33);
        stsCode.put(34, R.string.str_door_sts_code_34);
        stsCode.put(35, R.string.str_door_sts_code_35);
        stsCode.put(36, R.string.str_door_sts_code_36);
        stsCode.put(37, R.string.str_door_sts_code_37);
        stsCode.put(38, R.string.str_door_sts_code_38);
        stsCode.put(39, R.string.str_door_sts_code_39);

        stsCode.put(40, R.string.str_door_sts_code_40);


        stsCode.put(51, R.string.str_door_sts_code_51);
        stsCode.put(52, R.string.str_door_sts_code_52);
        stsCode.put(53, R.string.str_door_sts_code_53);
        stsCode.put(54, R.string.str_door_sts_code_54);
        stsCode.put(55, R.string.str_door_sts_code_55);
        stsCode.put(56, R.string.str_door_sts_code_56);
        stsCode.put(57, R.string.str_door_sts_code_57);
    }

    private final int MSG_GET_STATUS = 17;
    private final int MSG_CONNECT = 18;
    private final int MSG_TICKS_100 = 29;

    /**
     * Created in onCreate on the main thread and registered with imiClient in onResume, so client
     * events and the timer messages below are all handled there by messageProcess.
     */
    private Handler mHandler;
    int get_status_ticks = 0;
    int connect_timeout = 0;
    /**
     * Counts MSG_CONNECT ticks; only odd counts send a GetDescriptor or GetDevices request, so
     * those requests go out about every two seconds.
     */
    int timtout_send = 0;
    boolean readRFOk = false;
    /**
     * Frame counter for the linking animation; it also lengthens each frame's delay by one
     * millisecond per frame.
     */
    int link_count = 0;
    int send_sn = 0;
    /**
     * Posted with a one-second delay at the end of each MSG_CONNECT case, which keeps the request
     * sequence ticking until onStop removes all callbacks.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_CONNECT);
        }
    };

    /**
     * Reposted by the MSG_TICKS_100 case while no reply has arrived, animating the dots after the
     * linking text.
     */
    Runnable runnable100ms = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_TICKS_100);
        }
    };

    /**
     * Carried to the add and edit screens through VLinkParam; mode is Add or Edit, as set in
     * imiDeviceAdd and onClick.
     */
    public class IMIDeviceMgrParam {
        public IMIClient cli;

        public String	 mode;
        public JSONArray devices;
        public JSONArray desDevices;
        public int imiDeviceId;
    }

    private  IMIClient imiClient;

    /**
     * Values for mSteps, in the order the sequence moves through them.
     */
    private final int STEP_GET_GetDescriptor = 0;
    private final int STEP_GET_GetDevices = 1;
    private final int STEP_GET_GetStatus = 2;
    private final int STEP_NO_Device = 3;
    /**
     * Current request step for the MSG_CONNECT tick; it moves from descriptor to devices to status
     * as replies are processed. STEP_NO_Device has no case in the tick, so in that step the tick
     * only reschedules itself.
     */
    private int mSteps = STEP_GET_GetDescriptor;
    /**
     * Set by any reply carrying RES; once it is true, the linking animation stops rescheduling
     * itself.
     */
    private boolean isReadyLink = false;
    /**
     * Earliest elapsedRealtime, in milliseconds, at which MSG_GET_STATUS may send another
     * GetStatus; 0 lets the next one go at once.
     */
    long next_status_ms = 0;
    /**
     * These guards make a GetDevices or GetDescriptor reply apply only once per resume, even
     * though the tick may have sent the request several times.
     */
    private boolean getDevicesProcessed;
    private boolean getDescriptorProcessed;

    /**
     * Static cache keyed by client cid and shared by every instance and by other screens calling
     * these helpers. Each value is a record with UID, Devices and Descriptor keys, built by
     * dbIMILoadIMIDeviceInfo.
     */
    static Map<String, JSONObject> imiINfoMap = new HashMap<>();

    /**
     * Reads UID from inside the stored Descriptor object. Like the other getters here, it needs
     * dbIMILoadIMIDeviceInfo to have run for this cid first. It returns 0 when a key is missing or
     * Descriptor is not an object, as in a freshly defaulted record whose Descriptor is an empty
     * array.
     */
    public static int dbIMIGetUID(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            int uid = imiInfo.getJSONObject("Descriptor").getInt("UID");
            return uid;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Follows Descriptor.Host.Type; a missing key at any level lands in the catch and yields 0.
     */
    public static int dbIMIGetHostType(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            int hostType = imiInfo.getJSONObject("Descriptor").getJSONObject("Host").getInt("Type");
            return hostType;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * This getter and the ones after it read only the first entry of Descriptor.Devices, so a
     * descriptor listing several device types is described by its first one.
     */
    public static int dbIMIGetDeviceMaxNum(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            int maxNum = imiInfo.getJSONObject("Descriptor").getJSONArray("Devices").getJSONObject(0).getInt("MaxNum");
            return maxNum;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Takes the same path as dbIMIGetDeviceMaxNum but reads MinNum; it returns 0 on any missing
     * key.
     */
    public static int dbIMIGetDeviceMinNum(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            int minNum = imiInfo.getJSONObject("Descriptor").getJSONArray("Devices").getJSONObject(0).getInt("MinNum");
            return minNum;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }


    public static int dbIMIGetDeviceType(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            int type = imiInfo.getJSONObject("Descriptor").getJSONArray("Devices").getJSONObject(0).getInt("Type");
            return type;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Returns the Subset array that this screen keeps as desDevices and hands to the add and edit
     * screens. It returns null on any missing key, including in a record that has never had a
     * descriptor saved.
     */
    public static JSONArray dbIMIGetDeviceSubset(String cli_str_cid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            JSONArray subset = imiInfo.getJSONObject("Descriptor").getJSONArray("Devices").getJSONObject(0).getJSONArray("Subset");
            return subset;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Replaces the Descriptor in the cached record and rewrites the whole record, so the stored
     * UID and Devices are written again unchanged.
     */
    public static void dbIMISaveDescriptor(Context context, String cli_str_cid, JSONObject descriptor) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);
        try {
            imiInfo.put("Descriptor", descriptor);
            dbIMIWrite(context,cli_str_cid,imiInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Persists the full record as JSON text under IMIDeviceList_ plus the cid, the same key
     * dbIMILoadIMIDeviceInfo reads back.
     */
    private static void dbIMIWrite(Context context, String cli_str_cid, JSONObject imiInfo) {
        String key = "IMIDeviceList_" + cli_str_cid;
        GlobalValue.Write(context, key, imiInfo.toString());
    }

    /**
     * Replaces the device list wholesale and stores the UID from the same GetDevices reply,
     * keeping the top-level UID that getDescriptor sends in step with the list.
     */
    public static void dbIMISaveDevices(Context context, String cli_str_cid, JSONArray devices, int uid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);

        try {
            imiInfo.put("UID", uid);
            imiInfo.put("Devices", devices);

            dbIMIWrite(context,cli_str_cid,imiInfo);

        } catch (JSONException e) {
           e.printStackTrace();
        }
    }

    /**
     * Appends the device without checking whether one with the same ID is already present.
     */
    public static void dbIMIAddDevice(Context context, String cli_str_cid, JSONObject device, int uid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);
        try {
            imiInfo.put("UID", uid);
            imiInfo.getJSONArray("Devices").put(device);
            dbIMIWrite(context,cli_str_cid,imiInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Renames only the first device whose ID matches, then writes the record. When no ID matches,
     * nothing is changed or written, including the UID.
     */
    public static void dbIMIModifyDevice(Context context, String cli_str_cid,int modifyID, String newName, int uid) {
        JSONObject imiInfo = imiINfoMap.get(cli_str_cid);
        try {
            JSONArray devices = imiInfo.getJSONArray("Devices");
            for (int i = 0; i < devices.length(); ++i) {
                if(devices.getJSONObject(i).getInt("ID") == modifyID)
                {
                    imiInfo.put("UID", uid);
                    devices.getJSONObject(i).put("Name",newName);
                    dbIMIWrite(context,cli_str_cid,imiInfo);
                    return ;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the record has no usable Devices array; dbIMILoadIMIDeviceInfo fills a
     * missing Devices key with an empty array.
     */
    public static JSONArray dbIMIGetIMIDevices(String cli_str_cid)
    {
        try {
            JSONObject imiInfo = imiINfoMap.get(cli_str_cid);
            JSONArray devices = imiInfo.getJSONArray("Devices");
            return devices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the cache entry for a cid from GlobalValue. Empty text, or text that fails to
     * parse, starts a fresh record with UID 0. Any missing or null UID, Devices or Descriptor key
     * is then filled with 0, an empty array and an empty array respectively. Whatever was cached
     * for that cid before is replaced.
     */
    public static void dbIMILoadIMIDeviceInfo(Context context, String cli_str_cid) {
        boolean loaded = false;
        JSONObject imiInfo = new JSONObject();
        String str_device = GlobalValue.Read(context,"IMIDeviceList_" + cli_str_cid);

        if(!str_device.equals(""))
        {
            try {
                imiInfo = new JSONObject(str_device);
                loaded = true;

                Log.e("imiInfo",imiInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!loaded)
        {
            try {
                imiInfo = new JSONObject();
                imiInfo.put("UID", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if(imiInfo.isNull("UID"))
                imiInfo.put("UID", 0);
            if(imiInfo.isNull("Devices"))
                imiInfo.put("Devices", new JSONArray());
            if(imiInfo.isNull("Descriptor"))
                imiInfo.put("Descriptor", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imiINfoMap.remove(cli_str_cid);
        imiINfoMap.put(cli_str_cid,imiInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imi_door);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        stsCodeInit();
        connectOk = false;
        run = false;

        // The VDevice comes through VLinkParam from the launching screen, and only its imiClient
        // is kept.
        imiClient = ((VDevice)VLinkParam.popParam(getIntent())).imiClient;

        // Restores the selection saved by onStop; getDevicesProcess clamps it against the device
        // list later.
        String strSelect = GlobalValue.Read(this,"IMISelect_"  + imiClient.str_cid);
        if(!strSelect.equals(""))
            current_select_ctrl = Integer.parseInt(strSelect);
        else
            current_select_ctrl = 0;

        initView();

        // Built after initView and before any message is sent; onResume registers it with the
        // client and starts both timers through it.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }

        };
    }

    @Override
    public void onStop() {
        run = false;
        // Clearing the Handler stops both timer loops and any queued requests before the client
        // registration is dropped and the selection is saved for the next onCreate.
        mHandler.removeCallbacksAndMessages(null);
        imiClient.unRegisterEventHandle(mHandler);
        GlobalValue.Write(this,"IMISelect_"  + imiClient.str_cid,"" + current_select_ctrl);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the per-resume state so the whole descriptor, devices and status sequence runs
        // again each time the screen returns to the foreground.
        getDevicesProcessed = false;
        getDescriptorProcessed = false;
        radioButtonList = new ArrayList<RadioButton>();
        mSteps = STEP_GET_GetDescriptor;
        // Loads the cached record first, so the screen has the last known devices and subset
        // before any reply arrives.
        dbIMILoadIMIDeviceInfo(this, imiClient.str_cid);
        arrDevices = dbIMIGetIMIDevices(imiClient.str_cid);
        desDevices = dbIMIGetDeviceSubset(imiClient.str_cid);
        imiClient.registerEventHandle(mHandler);
        link_count = 0;
        // Queues the first animation frame and the first request tick; both are handled only after
        // onResume returns, so after reconnect below.
        mHandler.sendEmptyMessage(MSG_TICKS_100);
        mHandler.sendEmptyMessage(MSG_CONNECT);
        labelACPowerSts.setText(" ");
        labelBTPowerSts.setText(" ");

        link_string = getString(R.string.str_linking);
        // Shows the linking text cut at its first dot; the animation then adds zero to three dots.
        labelDoorSts.setText(replaceLinkstringDot(0));

        imiClient.reconnect();
    }

    /**
     * Returns link_string cut before its first '.', followed by count dots, where any count of 3
     * or more gives three; for example, count 2 gives the prefix plus two dots. link_string must
     * contain a '.', because indexOf would otherwise give -1 and substring would throw.
     */
    String replaceLinkstringDot(int count)
    {
        String filter_link = link_string.substring(0, link_string.indexOf('.'));

        if(count==0)
            return filter_link;
        else if(count ==1)
            return  filter_link + ".";
        else if(count==2)
            return filter_link + "..";

        return filter_link + "...";
    }

    private JSONArray arrDevices = null;
    /**
     * Reports whether the keypad type of the device at select_ctrl accepts the named key. The
     * table lists four keys for KeyType 40004, three for 30003, two for 20002 and one for 10001.
     * For example, KeyType 20002 with STOP returns false; a KeyType missing from the table, or a
     * failed lookup, also returns false.
     */
    boolean getKeyCode(int select_ctrl, String key) {
        if (keyFunctions == null) {
            keyFunctions = new JSONObject();

            try {
                JSONObject k4 = new JSONObject();
                k4.put("OPEN", 1);
                k4.put("STOP", 1);
                k4.put("CLOSE", 1);
                k4.put("LOCk", 1);
                keyFunctions.put("40004", k4);

                JSONObject k3 = new JSONObject();
                k3.put("OPEN", 1);
                k3.put("STOP", 1);
                k3.put("CLOSE", 1);
                keyFunctions.put("30003", k3);

                JSONObject k2 = new JSONObject();
                k2.put("OPEN", 1);
                k2.put("CLOSE", 1);
                keyFunctions.put("20002", k2);

                JSONObject k1 = new JSONObject();
                k1.put("OPEN", 1);
                keyFunctions.put("10001", k1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            int keyType = arrDevices.getJSONObject(select_ctrl).getInt("KeyType");
            if (!keyFunctions.isNull("" + keyType)
                    && !keyFunctions.getJSONObject("" + keyType).isNull(key)) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Keypad buttons map to the Key value sent by keyAction: every open button and
        // doorpanel_up send 0; key3_stop, doorpanel_stop and key2_close send 1; key3_close and
        // doorpanel_dn send 2; doorpanel_lock sends 3.
        switch (v.getId()) {
            case R.id.back:
                run = false;

                finish();
                break;
            case R.id.mgr_edit:
                // Opens the edit screen with the current client, subset and device list; onResume
                // runs again on return and refetches everything.
                Intent it = new Intent(this, IMIDeviceEdit.class);
                IMIDeviceMgrParam param = new IMIDeviceMgrParam();
                param.cli = imiClient;
                param.desDevices = desDevices;
                param.devices    = arrDevices;
                param.mode		 = "Edit";

                VLinkParam.pushParam(it,param);
                startActivity(it);
                break;
            case R.id.key1_open:
                keyAction(0);
                break;
            case R.id.key2_open:
                keyAction(0);
                break;
            case R.id.key3_open:
                keyAction(0);
                break;
            case R.id.key3_stop:
                keyAction(1);
                break;
            case R.id.key2_close:
                keyAction(1);
                break;
            case R.id.key3_close:
                keyAction(2);
                break;

            case R.id.doorpanel_lock:
                keyAction(3);
                break;
            case R.id.doorpanel_stop:
                keyAction(1);
                break;
            case R.id.doorpanel_up:
                keyAction(0);
                break;
            case R.id.doorpanel_dn:
                keyAction(2);
                break;

        }
    }


    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        // Registers this activity as the click listener for every keypad button and caches the
        // four labels that updateStatus fills.
        findViewById(R.id.mgr_edit).setOnClickListener(this);
        findViewById(R.id.key1_open).setOnClickListener(this);
        findViewById(R.id.key3_open).setOnClickListener(this);
        findViewById(R.id.key3_close).setOnClickListener(this);
        findViewById(R.id.key3_stop).setOnClickListener(this);
        findViewById(R.id.key2_open).setOnClickListener(this);
        findViewById(R.id.key2_close).setOnClickListener(this);

        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);

        labeltextViewDoorStsProgress = (TextView)findViewById(R.id.textViewDoorStsProgress);

        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);

        labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);

        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);

        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);
        boolean fShared = imiClient.device.shared;
    }

    /**
     * cnt selects the mode: -1 clears the group and adds nothing, 0 clears it and then adds the
     * first button, and higher values append. Names arrive Base64-encoded and are decoded with the
     * platform default charset for the button text. The checked-change listener is attached only
     * together with the first button.
     */
    private void uiAddDevice(JSONObject device, int cnt)
    {
        SegmentedGroup sg =  (SegmentedGroup)findViewById(R.id.segmented5);

        if(cnt == -1)
        {
            sg.removeAllViews();
            return;
        }

        if(cnt == 0)
        {
            sg.removeAllViews();
        }
        RadioButton btn = (RadioButton) this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(btn);
        sg.addView(btn);
        sg.updateBackground();

        String device_name = null;
        try {
            device_name = device.getString("Name");
            btn.setText(new String(Base64.decode(device_name, Base64.DEFAULT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(cnt == 0)
            sg.setOnCheckedChangeListener(this);
    }

    /**
     * Only the last decimal digit of keyType chooses which of the four keypad layouts is visible;
     * for example, 30003 % 10 is 3, which shows key_3. A last digit of 0 or 5 to 9 leaves all four
     * hidden, which is what happens when getDevicesProcess passes 0 for an empty list.
     */
    private void showKeyBoard(int keyType)
    {
        int type = keyType%10;

        RelativeLayout key1 =    (RelativeLayout) findViewById(R.id.key_1);
        RelativeLayout key2 =    (RelativeLayout) findViewById(R.id.key_2);
        RelativeLayout key3 =    (RelativeLayout) findViewById(R.id.key_3);
        RelativeLayout key4 =    (RelativeLayout) findViewById(R.id.key_4);
        key1.setVisibility(View.GONE);
        key2.setVisibility(View.GONE);
        key3.setVisibility(View.GONE);
        key4.setVisibility(View.GONE);

        switch (type)
        {
            case 1:
                key1.setVisibility(View.VISIBLE);
                break;
            case 2:
                key2.setVisibility(View.VISIBLE);
                break;
            case 3:
                key3.setVisibility(View.VISIBLE);
                break;
            case 4:
                key4.setVisibility(View.VISIBLE);
                break;
        }
    }

    // ---------------- handle msg---------------------------------------

    void updateDoorStatus(int doorStatus) {
        // Looks the code up in stsCode and shows its string; an unlisted code such as -1 blanks
        // the door label.
        Object obj = stsCode.get(doorStatus);
        if (obj == null) {
            labelDoorSts.setText("");
            return;
        }

        String text = getString((Integer)obj);
        labelDoorSts.setText(text);
    }

    void updateAlarmStatus(int alarmStatus) {
        // Uses the same lookup as updateDoorStatus, but writes the result to the label read from
        // textViewBattSts.
        Object obj = stsCode.get(alarmStatus);
        if (obj == null) {
            labelBTPowerSts.setText("");
            return;
        }

        String text = getString((Integer)obj);
        labelBTPowerSts.setText(text);
    }

    void updateErrorStatus(int errStatus) {
        // Uses the same lookup, writing to the label read from textViewACPower.
        Object obj = stsCode.get(errStatus);
        if (obj == null) {
            labelACPowerSts.setText("");
            return;
        }

        String text = getString((Integer)obj);
        labelACPowerSts.setText(text);
    }

    void updateProgressStatus(int progress) {
        // -1 means the message had no DoorProgress; any other value, for example 40, is shown as
        // Progress:40%.
        if (progress == -1) {
            labeltextViewDoorStsProgress.setText("");
        } else {
            labeltextViewDoorStsProgress.setText("Progress:" + progress + "%");
        }
    }

    /**
     * Accepts a status message only when its Devices array is non-empty, its first entry's ID
     * matches the selected device, and its SN is at least imiClient.tx_sn. For example, with tx_sn
     * 5, a message with SN 4 is dropped. Only the first entry of Devices is read.
     */
    void updateStatus(JSONObject obj) {
        JSONObject DevStatus = null;
        int SN = 0;
        try {
            Log.e("updateStatus1",obj.toString());
            if (obj.isNull("Devices")) {
                return;
            }

            if (obj.getJSONArray("Devices") == null) {
                return;
            }

            if (obj.getJSONArray("Devices").length() == 0) {
                return;
            }

            DevStatus = obj.getJSONArray("Devices").getJSONObject(0);

            if (DevStatus == null) {
                return;
            }

            // A selection past the end of the list drops the message instead of reading out of
            // range.
            if(current_select_ctrl >= arrDevices.length())
                return ;

            int deviceID = arrDevices.getJSONObject(current_select_ctrl).getInt("ID");
            if(DevStatus.getInt("ID") != deviceID)
                return ;

            SN = obj.getInt("SN");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("updateStatus2",obj.toString() + "==" + imiClient.tx_sn);
        // ignore status replies older than the last sent request
        if(imiClient.tx_sn > SN)
        {
            return ;
        }

        // A field absent from the message passes -1, which has no stsCode entry, so its label is
        // cleared rather than left showing an older value.
        if (!DevStatus.isNull("DoorStatus")) {

            try {
                updateDoorStatus(DevStatus.getInt("DoorStatus"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            updateDoorStatus(-1);
        }

        if (!DevStatus.isNull("AlarmType")) {

            try {
                updateAlarmStatus(DevStatus.getInt("AlarmType"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            updateAlarmStatus(-1);
        }

        if (!DevStatus.isNull("ErrorType")) {

            try {
                updateErrorStatus(DevStatus.getInt("ErrorType"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            updateErrorStatus(-1);
        }

        if (!DevStatus.isNull("DoorProgress")) {
            try {
                updateProgressStatus(DevStatus.getInt("DoorProgress"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            updateProgressStatus(-1);
        }
    }

    /**
     * elapsedRealtime counts from boot and keeps counting in deep sleep, so the polling deadlines
     * are unaffected by wall-clock changes.
     */
    private long bootTime(){
        return SystemClock.elapsedRealtime();
    }
    void messageProcess(Message msg) {
        msg.getData();

        switch (msg.what) {
            // device went offline
            case VLinkClient.MSG_STS_OFFLINE:
                Log.e(TAG, "IMIClient.MSG_STS_OFFLINE");
                run = false;
                finish();
                break;
            // JSON data received from the device
            case IMIClient.MSG_JSON_RECVED:
                // The payload is raw bytes, decoded with the platform default charset before
                // parsing.
                String strjson = new String((byte[]) msg.obj);
                try {
                    JSONObject obj = new JSONObject(strjson);
                    // Replies to this screen's own requests carry RES; messages the device pushes
                    // on its own carry REQ instead.
                    if(!obj.isNull("RES"))
                    {
                        // Any reply at all ends the linking animation, even a reply to a request
                        // this screen ignores.
                        isReadyLink = true;
                        String res = obj.getString("RES");
                        if(res.equals("GetStatus"))
                        {
                            // Pushes the next poll two seconds past this reply, overriding the
                            // three-second deadline set when the request was sent.
                            next_status_ms = bootTime() + 2000;
                            updateStatus(obj);
                        } else if (res.equals("GetDescriptor")) {
                            getDescriptorProcess(obj);

                        } else if (res.equals("GetDevices")) {
                            getDevicesProcess(obj,false);
                        }
                    }
                    else if(!obj.isNull("REQ")) {
                        String req = obj.getString("REQ");

                        if (req.equals("Status")) {
                            // A pushed Status drops any queued MSG_CONNECT message; the delayed
                            // runnable that sends the next one is a separate callback and still
                            // fires.
                            mHandler.removeMessages(MSG_CONNECT);
                            updateStatus(obj);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MSG_TICKS_100:
                // Removing first keeps only one animation frame pending, even though onResume also
                // sends this message directly.
                mHandler.removeCallbacks(runnable100ms);
                if(!isReadyLink)
                {
                    labelDoorSts.setText(replaceLinkstringDot(link_count % 4));
                    // The frame delay grows by one millisecond per frame: 200, 201, 202 ms and so
                    // on.
                    mHandler.postDelayed(runnable100ms, 200 + link_count);
                    link_count++;
                }
                break;
            case MSG_CONNECT:
                // Clears queued duplicates of this message; the pending runnable is replaced at
                // the end of this case.
                mHandler.removeMessages(MSG_CONNECT);
                // finish() only schedules closing, so the rest of this case still runs once.
                if(!imiClient.device.connected)
                    finish();

                timtout_send++;

                switch (mSteps)
                {
                    case STEP_GET_GetDescriptor:
                        // Sent on odd ticks only, so with the one-second tick a request goes out
                        // every two seconds until its reply moves mSteps on.
                        if((timtout_send & 0x01) > 0)
                        getDescriptor();
                        break;
                    case STEP_GET_GetDevices:
                        if((timtout_send & 0x01) > 0)
                        getDevices();
                        break;
                    case STEP_GET_GetStatus:
                        // Routed through MSG_GET_STATUS, so the next_status_ms deadline decides
                        // whether a GetStatus is actually sent on this tick.
                        if(arrDevices.length() > 0)
                        mHandler.sendEmptyMessage(MSG_GET_STATUS);
                        break;
                }

                mHandler.removeCallbacks(runnable);
                // Removing then reposting keeps exactly one runnable pending, one second from now.
                mHandler.postDelayed(runnable, 1000);
                break;
            case MSG_GET_STATUS:
                mHandler.removeMessages(MSG_GET_STATUS);
                // A reply sets the deadline two seconds out and each send sets it three seconds
                // out, so a steady connection polls about every two to three seconds, checked on
                // each one-second tick.
                if(next_status_ms < bootTime()){
                    getStatus(current_select_ctrl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends REQ KeyAction with one Actions entry holding the selected device ID and the Key value,
     * plus a User object with the account. Before that it shows stsCode entry 0x12 (18) in the
     * door label until a status message replaces it. The request goes through both send and
     * resend. It returns false only when there are no devices; a JSON error is logged and true is
     * still returned.
     */
    public boolean keyAction(int keyCtrl) {
        try {
            if(arrDevices.length() < 1)
                return false;
            updateDoorStatus(0x12);
            int deviceId = arrDevices.getJSONObject(current_select_ctrl).getInt("ID");
            JSONObject obj = new JSONObject();
            obj.put("REQ", "KeyAction");
            JSONObject action = new JSONObject();
            action.put("ID", deviceId);
            action.put("Key", keyCtrl);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(action);
            obj.put("Actions", jsonArray);
            JSONObject user = new JSONObject();
            user.put("Account", UsrMgr.getInstance(this).usr_account);
            obj.put("User", user);
            imiClient.send(obj);
            imiClient.resend(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    // get status
    public boolean getStatus(int select_ctrl) {

        // Builds REQ GetStatus with a Devices array holding the ID of the device at select_ctrl.
        // The three-second deadline below is set even when the lookup throws, so a failed lookup
        // does not repeat on every tick.
        JSONObject obj = new JSONObject();
        JSONObject dev = new JSONObject();
        try {
            int deviceId;

            deviceId = arrDevices.getJSONObject(select_ctrl).getInt("ID");
            dev.put("ID", deviceId);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(dev);
            obj.put("REQ", "GetStatus");
            obj.put("Devices", jsonArray);
            imiClient.send(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        next_status_ms =bootTime()+3000;

        return true;
    }

    /**
     * Returns what send reports; getDevicesProcess handles the reply.
     */
    private boolean getDevices() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("REQ", "GetDevices");
            return imiClient.send(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Called when the device list is empty; on return, onResume starts the whole sequence again.
     */
    void imiDeviceAdd() {
        Intent it = new Intent(this, IMIDeviceAddModify.class);
        IMIDeviceMgrParam param = new IMIDeviceMgrParam();
        param.cli = imiClient;
        param.desDevices = desDevices;
        param.devices    = arrDevices;
        param.mode	     = "Add";
        VLinkParam.pushParam(it, param);
        startActivity(it);
    }
    private JSONArray desDevices = null;

    /**
     * With fromLocal false, applies a GetDevices reply once per resume by caching its UID and
     * Devices; with fromLocal true, it simply reuses the cache. Both paths then reload from the
     * cache. An empty list stops polling with STEP_NO_Device, clears the buttons and opens the add
     * screen. A non-empty list rebuilds one button per device, switches to polling and shows the
     * selected device's keypad.
     */
    void getDevicesProcess(JSONObject obj,boolean fromLocal) {
        try {
            if(!fromLocal) {
                if(getDevicesProcessed)
                    return ;
                int uid = obj.getInt("UID");
                arrDevices = obj.getJSONArray("Devices");
                dbIMISaveDevices(this, imiClient.str_cid, arrDevices, uid);
                getDevicesProcessed = true;
            }

            arrDevices = dbIMIGetIMIDevices(imiClient.str_cid);
            desDevices = dbIMIGetDeviceSubset(imiClient.str_cid);

            if (arrDevices.length() < 1) {
                mSteps = STEP_NO_Device;
                current_select_ctrl = 0;
                uiAddDevice(null, -1);
                showKeyBoard(0);
                imiDeviceAdd();
            } else {
                mSteps = STEP_GET_GetStatus;
                for (int cnt = 0;cnt < arrDevices.length();cnt++) {
                    JSONObject dev = arrDevices.getJSONObject(cnt);
                    uiAddDevice(dev, cnt);
                }
                try {
                    showKeyBoard(arrDevices.getJSONObject(current_select_ctrl).getInt("KeyType"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Resets a restored selection that no longer fits the list, for example index 3 after the
        // list shrank to two devices, before it is used to check a button and to poll.
        if(current_select_ctrl >= arrDevices.length())
        {
            current_select_ctrl = 0;
        }

        if(radioButtonList.size()> 0)
        radioButtonList.get(current_select_ctrl).setChecked(true);

        // Polls the selected device right away instead of waiting for the next tick.
        if(arrDevices.length()> 0)
        getStatus(current_select_ctrl);
    }


    /**
     * Sends REQ GetDescriptor with the top-level UID from the cached record, which is 0 in a
     * freshly defaulted record. Returns what send reports.
     */
    private boolean getDescriptor() {
        JSONObject imiInfo  = imiINfoMap.get(imiClient.str_cid);
        JSONObject obj = new JSONObject();
        try {
            obj.put("REQ", "GetDescriptor");
            obj.put("UID", imiInfo.getInt("UID"));
            Log.e("getDescriptor",obj.toString());
            return imiClient.send(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * An empty Devices array in the descriptor skips GetDevices entirely and builds the screen
     * from the cached list. Otherwise the descriptor is saved, the step moves to GetDevices, and
     * the first request is sent at once rather than on the next odd tick. Either way, later
     * descriptor replies in this resume are ignored.
     */
    void getDescriptorProcess(JSONObject obj) {
        if(getDescriptorProcessed)
            return ;
        try {
            JSONObject descriptor = obj.getJSONObject("Descriptor");

            if(descriptor.getJSONArray("Devices").length() ==0) {
                desDevices = dbIMIGetDeviceSubset(imiClient.str_cid);
                arrDevices = dbIMIGetIMIDevices(imiClient.str_cid);
                getDevicesProcess(null,true);
            } else {
                mSteps = STEP_GET_GetDevices;
                dbIMISaveDescriptor(this, imiClient.str_cid, descriptor);
                desDevices = dbIMIGetDeviceSubset(imiClient.str_cid);
                arrDevices = dbIMIGetIMIDevices(imiClient.str_cid);
                getDevices();
            }
            getDescriptorProcessed = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Takes the index of the checked button in radioButtonList as the new selection; checkedId
        // is not used.
        for (int cnt = 0; cnt < radioButtonList.size(); ++cnt) {
            if (radioButtonList.get(cnt).isChecked()) {
                current_select_ctrl = cnt;
            }
        }
        try {
            showKeyBoard(arrDevices.getJSONObject(current_select_ctrl).getInt("KeyType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resetting the deadline and sending MSG_CONNECT now makes the GetStatus for the new
        // device go out straight away through MSG_GET_STATUS. The status labels are cleared
        // meanwhile so old values are not shown for the new device.
        next_status_ms = 0;
        link_count = 0;
        isReadyLink = false;
        mHandler.sendEmptyMessage(MSG_CONNECT);
        labelACPowerSts.setText("");
        labelBTPowerSts.setText("");
        labeltextViewDoorStsProgress.setText("");
        // Shows the full linking string, dots included; the dot animation is not restarted here.
        labelDoorSts.setText(getString(R.string.str_linking));

    }
}
