/*
 * Lets the user add a door-key device to a connected IMIClient, or rename one on it, and then
 * copies a confirmed change into the local database through IMINetDoor. onCreate pops the client,
 * the existing device list, the key-type descriptors, the mode ("Add" or "Edit") and the target ID
 * from the intent. initDeviceTypes then builds either one radio row per descriptor or a single
 * fixed row for the edited device. Save sends an AddDevice or ModifyDevice JSON request and
 * remembers its device ID in currentOpDeviceID. The reply comes back through the registered
 * handler to messageProcess, which matches it by that ID, updates the database and closes the
 * screen.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.IMINetDoor;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.IMIClient;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkParam;

public class IMIDeviceAddModify extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private LinearLayout tabeLayout;
    private VDevice vDevice;
    private VLinkClient vClient;
    private VLinkFrameBuffer jsonFrame;
    private IMIClient imiClient;

    private int selectedIndex = 0;
    private int devType;
    private int keyType;

    private Handler handler;

    private final int MSG_GET_RFCONFIG = 12;

    /**
     * Holds one entry per radio row in Add mode, indexed by descriptor position. It stays null in
     * Edit mode, so onClick skips its row matching there.
     */
    private IMIDevice[] radioButtonids = null;

    /**
     * Existing devices, each read for ID, Name (Base64 text) and KeyType. The list is used to pick
     * a new ID, to find the edited entry and to number the default name.
     */
    private JSONArray arrDevices;
    /**
     * Descriptors of the key types that can be added; addKeyList builds one radio row per entry
     * from its KeyType.
     */
    private JSONArray desDevices;
    /**
     * Device ID of the request awaiting a reply, or -1 when none is pending. messageProcess
     * ignores replies for any other ID, so a failed lookup in modifyDevice leaves every reply
     * unmatched.
     */
    private int currentOpDeviceID = -1;
    /**
     * Compared against "Add" and "Edit" in onClick and messageProcess; on save, any other value
     * just closes the screen.
     */
    private String opMode;
    private int imiDeviceId;
    private VLinkClientRender clientRender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        setContentView(R.layout.activity_imidevice_mgr);
        findViewById(R.id.save).setOnClickListener(this);
        RadioGroup group = (RadioGroup) this.findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e("TAG","group="+group+ " checkedId="+checkedId);
            }
        });
        ((EditText) findViewById(R.id.editTextName)).setText("A");

        EditText editText = (EditText) findViewById(R.id.editTextName);
        editText.addTextChangedListener(new MaxLengthWatcher(16, editText));

        findViewById(R.id.back).setOnClickListener(this);
        tabeLayout = (LinearLayout) this.findViewById(R.id.tableNew);

        // The popped parameter supplies every piece of state the rest of the screen reads, so it
        // must be present before initDeviceTypes runs.
        IMINetDoor.IMIDeviceMgrParam param = (IMINetDoor.IMIDeviceMgrParam) VLinkParam.popParam(getIntent());
        imiClient = param.cli;
        arrDevices = param.devices;
        desDevices = param.desDevices;
        opMode = param.mode;
        imiDeviceId = param.imiDeviceId;
        // Must follow the assignments above, because it reads opMode, arrDevices, desDevices,
        // imiDeviceId and imiClient.
        initDeviceTypes();

        // Built on the main thread in onCreate, so it binds to that thread's looper and
        // messageProcess can touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }

        };
        // From here on, client events reach messageProcess on the main thread. onStop undoes this
        // and onRestart does it again.
        imiClient.registerEventHandle(handler);
    }

    @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.e("TAG","group="+group+ " checkedId="+checkedId);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop unregistered the handler: replies reach this screen again once it is back.
        imiClient.registerEventHandle(handler);
    }

    @Override
    public void onStop() {
        // This also drops any pending 2-second re-enable of the save button posted from onClick.
        handler.removeCallbacksAndMessages(null);
        imiClient.unRegisterEventHandle(handler);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        release();

        super.onDestroy();
    }

    /**
     * Sends an AddDevice request with a fresh ID and a Base64 name. It sets currentOpDeviceID and
     * addDeviceJson so that messageProcess can match the reply and store the device. It returns
     * false only if encoding or JSON building fails; the reply is handled separately.
     */
    private boolean addDevice(String eName, int devType, int keyType) {
        String strName = null;
        int i, maxId = 0;
        currentOpDeviceID = -1;
        try {
            // Yields one more than the largest existing ID, or 0 for an empty list. With IDs 0, 3,
            // 1, maxId goes 0→1 (0≤0), 1→4 (1≤3), and then stays 4 (4>1).
            for (i = 0; i < arrDevices.length(); i++) {
                if (maxId <= arrDevices.getJSONObject(i).getInt("ID"))
                    maxId = arrDevices.getJSONObject(i).getInt("ID") + 1;
            }
            try {
                // The DEFAULT flag wraps lines and ends the text with a newline; initDeviceTypes
                // decodes stored names with the same flag.
                strName = Base64.encodeToString(eName.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            currentOpDeviceID = maxId;
            // Request shape:
            // {"REQ":"AddDevice","Devices":[{"Type":t,"Index":-1,"Data":{"ID","KeyType","Name"}}]}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("REQ", "AddDevice");
            JSONObject data = new JSONObject();
            data.put("ID", maxId);
            data.put("KeyType", keyType);
            data.put("Name", strName);
            JSONObject device = new JSONObject();
            device.put("Type", devType);
            device.put("Index", -1);
            device.put("Data", data);
            JSONArray array = new JSONArray();
            array.put(device);
            jsonObject.put("Devices", array);
            // A copy of the data sent, which messageProcess stores unchanged once the add is
            // confirmed.
            addDeviceJson = new JSONObject();
            addDeviceJson.put("ID", maxId);
            addDeviceJson.put("Name", strName);
            addDeviceJson.put("KeyType", keyType);
            imiClient.send(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends ModifyDevice only if id is in arrDevices, and returns true once sent. Otherwise it
     * returns false with currentOpDeviceID left at -1, so no reply will match.
     */
    private boolean modifyDevice(int id, String eName) {
        String strName = null;
        int i;
        currentOpDeviceID = -1;
        try {
            for (i = 0; i < arrDevices.length(); i++) {
                if (id == arrDevices.getJSONObject(i).getInt("ID")) {
                    try {
                        strName = Base64.encodeToString(eName.getBytes("UTF-8"), Base64.DEFAULT);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return false;
                    }
                    currentOpDeviceID = id;
                    JSONObject jsonObject = new JSONObject();
                    // Request shape:
                    // {"REQ":"ModifyDevice","Devices":[{"ID":id,"Data":{"Name":base64}}]}.
                    jsonObject.put("REQ", "ModifyDevice");
                    JSONObject data = new JSONObject();
                    data.put("Name", strName);
                    JSONObject device = new JSONObject();
                    device.put("ID", id);
                    device.put("Data", data);
                    JSONArray array = new JSONArray();
                    array.put(device);
                    jsonObject.put("Devices", array);

                    Log.e("modifyDevice", jsonObject.toString());

                    imiClient.send(jsonObject);
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Radio rows are handled first and return early. Every other click falls through to the back
     * and save cases.
     */
    @Override
    public void onClick(View v) {
        int i;
        int j;
        int vid = v.getId();
        if (radioButtonids != null) {
            for (i = 0; i < radioButtonids.length; i++) {
                if (vid == radioButtonids[i].id) {
                    // Unchecks every row and clears its flag, then marks only the clicked one, so
                    // exactly one descriptor stays selected.
                    for (j = 0; j < radioButtonids.length; j++) {
                        RadioButton but = (RadioButton) findViewById(radioButtonids[j].id);
                        but.setChecked(false);
                        radioButtonids[j].selected = 0;
                    }
                    radioButtonids[i].selected = 1;
                    ((RadioButton) v).setChecked(true);
                    return;
                }
            }
        }
        String s = ((EditText) findViewById(R.id.editTextName)).getText().toString();
        switch (vid) {
            case R.id.back:
                finish();
                break;
            case R.id.save:

                if (opMode.equals("Add")) {
                    if (radioButtonids != null) {
                        for (i = 0; i < radioButtonids.length; i++) {
                            // An empty name sends nothing and leaves the screen open. The loop
                            // sends one request per selected row, and onClick keeps that to one.
                            if (radioButtonids[i].selected == 1 && s.length() > 0) {
                                if (s.length() > 16) {
                                    s = s.substring(0, 16);
                                }
                                addDevice(s, radioButtonids[i].type, radioButtonids[i].keyType);
                                // Disables save for 2 seconds against repeated sends. A successful
                                // reply normally closes the screen before then.
                                findViewById(R.id.save).setEnabled(false);
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.save).setEnabled(true);
                                    }
                                }, 2000);
                            }
                        }
                        return;
                    }
                    finish();
                } else if (opMode.equals("Edit")) {
                    // Locks the name field until the reply arrives. messageProcess unlocks it only
                    // on a rejected modify.
                    findViewById(R.id.editTextName).setEnabled(false);

                    s = ((EditText) findViewById(R.id.editTextName)).getText().toString();
                    if (s.length() > 16) {
                        s = s.substring(0, 16);
                    }
                    if (s.length() > 0) {
                        modifyDevice(imiDeviceId, s);
                        findViewById(R.id.save).setEnabled(false);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                findViewById(R.id.save).setEnabled(true);
                            }
                        }, 2000);
                    }
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Handles client events delivered by the handler. Going offline closes the screen. A JSON
     * reply is parsed, checked for a top-level error, and then matched by device ID and RES name
     * to the pending request before the database is touched. Any parse failure, including a
     * missing UID, is only printed and changes nothing.
     */
    void messageProcess(Message msg)   //处理msg  的信息  接收text数据
    {
        msg.getData();
        switch (msg.what) {
            // client disconnected
            case VLinkClient.MSG_STS_OFFLINE:
                finish();
                break;
            // network data received
            case IMIClient.MSG_JSON_RECVED:
                byte[] buff = (byte[]) msg.obj;
                String s = new String(buff);
                Log.e("MSG_NET_DATA", s);
                try {
                    JSONObject obj = new JSONObject(s);
                    int uid = obj.getInt("UID");
                    // isNull is true both for a missing key and for a JSON null, so a reply
                    // without Errno counts as success at this level.
                    if (obj.isNull("Errno") == false && obj.getInt("Errno") != 0) {
                        finish();
                    } else {
                        if (obj.isNull("RES") == false) {
                            String strRes = obj.getString("RES");
                            JSONArray devices = obj.getJSONArray("Devices");
                            // Only the first device in the reply is examined.
                            JSONObject device = devices.getJSONObject(0);
                            int errno = 0;
                            if (device.isNull("Errno") == false) {
                                errno = device.getInt("Errno");
                            }
                            int deviceId = device.getInt("ID");
                            if (deviceId == currentOpDeviceID) {

                                if (opMode.equals("Edit")) {
                                    if (strRes.equals("ModifyDevice")) {
                                        if (errno == 0) {
                                            // The name is read again from the field at reply time.
                                            // The field has been locked since save, so it matches
                                            // what was sent apart from the 16-character cut.
                                            s = ((EditText) findViewById(R.id.editTextName)).getText().toString();
                                            try {
                                                String strName = Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
                                                IMINetDoor.dbIMIModifyDevice(this, imiClient.str_cid,
                                                        currentOpDeviceID,
                                                        strName, uid);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // A per-device errno of 0 or 13 closes the screen, but the
                                        // database is only written for 0. Any other value
                                        // re-enables the field so the user can retry.
                                        if (errno == 0 || errno == 13) {
                                            finish();
                                        } else {
                                            findViewById(R.id.editTextName).setEnabled(true);
                                        }
                                    }
                                } else if (opMode.equals("Add")) {
                                    if (addDeviceJson != null) {
                                        if (strRes.equals("AddDevice")) {
                                            // Errno 0 or 11 stores addDeviceJson in the database.
                                            // 0, 11 or 12 close the screen; other values leave it
                                            // open for another save.
                                            if (errno == 0 || errno == 11) {
                                                s = ((EditText) findViewById(R.id.editTextName)).getText().toString();
                                                try {
                                                    Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
                                                    IMINetDoor.dbIMIAddDevice(this, imiClient.str_cid,
                                                           addDeviceJson, uid);
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (errno == 0 || errno == 11 || errno == 12) {
                                                finish();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * One radio row in Add mode: its view ID, the descriptor's key type, the 0/1 selection flag
     * read by onClick, and the device type sent as Type.
     */
    private class IMIDevice {
        int id;
        int keyType;
        int selected;
        int type;
    }

    /**
     * Inflates a radio row for one descriptor and records it at radioButtonids[position]. The
     * first row starts checked and selected, so save works without a click.
     */
    void addKeyList(int position, JSONObject desDevice) throws JSONException {
        View switchView = null;
        RadioButton radioButton = null;
        int keyType = desDevice.getInt("KeyType");
        switchView = View.inflate(this, R.layout.imi_mgr_typelist, null);
            radioButton = (RadioButton) switchView.findViewById(R.id.radioButton);
            // View IDs are a fixed base plus the position, so each row's ID is distinct and
            // onClick can find its entry by comparing IDs.
            radioButton.setId(10079453+position);
            radioButton.setOnClickListener(this);
        radioButtonids[position] = new IMIDevice();
        if(position == 0){
            radioButton.setChecked(true);
            radioButtonids[position].selected = 1;
        }else{
            radioButtonids[position].selected = 0;
        }
            // Only the last decimal digit picks the label; for example, KeyType 12 shows type 2.
            // Digits outside 1 to 4 keep the layout's default text.
            int num = keyType%10;
            radioButtonids[position].id = radioButton.getId();
            radioButtonids[position].keyType = keyType;
            // Every row gets the same type, looked up by the client's str_cid.
            radioButtonids[position].type = IMINetDoor.dbIMIGetDeviceType(imiClient.str_cid);
            switch (num) {
                case 1:
                    radioButton.setText(getString(R.string.str_door_key_type_1));
                    break;
                case 2:
                    radioButton.setText(getString(R.string.str_door_key_type_2));
                    break;
                case 3:
                    radioButton.setText(getString(R.string.str_door_key_type_3));
                    break;
                case 4:
                    radioButton.setText(getString(R.string.str_door_key_type_4));
                    break;
            }

        tabeLayout.addView(switchView);
    }

    /**
     * Shows the edited device's key type as one checked row. It has no click listener and no
     * radioButtonids entry, so the type cannot be changed in Edit mode.
     */
    void setKeyMode(int keyType) throws JSONException {
        View switchView = null;
        RadioButton radioButton = null;

        switchView = View.inflate(this, R.layout.imi_mgr_typelist, null);

        radioButton = (RadioButton) switchView.findViewById(R.id.radioButton);
        radioButton.setChecked(true);
            int num = keyType % 10;
            switch (num) {
                case 1:
                    radioButton.setText(getString(R.string.str_door_key_type_1));
                    break;
                case 2:
                    radioButton.setText(getString(R.string.str_door_key_type_2));
                    break;
                case 3:
                    radioButton.setText(getString(R.string.str_door_key_type_3));
                    break;
                case 4:
                    radioButton.setText(getString(R.string.str_door_key_type_4));
                    break;
            }
        tabeLayout.addView(switchView);
    }

    JSONObject addDeviceJson = null;

    /**
     * Rebuilds the rows and the title for the current mode. Edit fills the name from the matching
     * device, and Add lists every descriptor. A JSON error is only printed and can leave the rows
     * partly built.
     */
    private void initDeviceTypes() {
        int i;
        tabeLayout.removeAllViews();
        try {
            radioButtonids = null;
            if ("Edit".equals(opMode)) {
                for (i = 0; i < arrDevices.length(); i++) {
                    JSONObject device = arrDevices.getJSONObject(i);
                    if (device.getInt("ID") == imiDeviceId) {
                        // The stored name is Base64; it is decoded back to display text here.
                        String strName = new String(Base64.decode(device.getString("Name"), Base64.DEFAULT));
                        ((EditText) findViewById(R.id.editTextName)).setText(strName);
                        setKeyMode(device.getInt("KeyType"));
                        break;
                    }
                }
            } else {
                radioButtonids = new IMIDevice[desDevices.length()];
                ((EditText) findViewById(R.id.editTextName)).setText(String.format("%d", arrDevices.length() + 1));
                for (i = 0; i < desDevices.length(); i++) {
                    addKeyList(i,desDevices.getJSONObject(i));
                }
            }
            TextView textView = (TextView) findViewById(R.id.titleName);
            // Device types 101 to 103 set the title; any other value leaves the layout's title
            // text.
            switch (IMINetDoor.dbIMIGetDeviceType(imiClient.str_cid)) {
                case 101:
                    textView.setText(getString(R.string.str_door_type_101));
                    break;
                case 102:
                    textView.setText(getString(R.string.str_door_type_102));
                    break;
                case 103:
                    textView.setText(getString(R.string.str_door_type_103));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void release() {
    }

}
