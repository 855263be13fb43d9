/*
 * Shows the devices stored for one client, keyed by its cid, as rows with delete and edit buttons,
 * and sends JSON add and remove requests through that client. The client, the device arrays and a
 * shared parameter object come from the launching Intent. onResume rereads the arrays from the
 * local database, rebuilds the rows and registers a handler that feeds client events to
 * messageProcess until onStop unregisters it. initDeviceTypes fills two arrays that map each
 * generated button ID to a device ID, and onClick searches them before the fixed buttons. Edit and
 * add both pass the same parameter object, with its mode set, to the add/modify screen.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class IMIDeviceEdit extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Shared with the add/modify screen: onClick sets its mode, and for edits its device ID,
     * before pushing it into the Intent.
     */
    IMINetDoor.IMIDeviceMgrParam imiParam;
    private VLinkClient vClient;
    private IMIClient imiClient;
    private VLinkFrameBuffer jsonFrame;
    private VLinkClientRender clientRender;
    private VDevice vDevice;
    private Handler handler;
    private int devType, keyType;
    private int selectedIndex = 0;
    private LinearLayout tabeLayout;
    /**
     * Rows currently shown; reloaded in onResume and trimmed in place when a removal reply
     * arrives.
     */
    private JSONArray arrDevices;
    private JSONArray desDevices;
    private final int MSG_GET_RFCONFIG = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyleUtils.setWindowStyle(this,true, ObveRa_2.titleColor);
        setContentView(R.layout.activity_imidevice_edit);
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        tabeLayout = (LinearLayout) findViewById(R.id.tableNew);
        // The client and both device arrays come from the parameter object carried by the Intent;
        // onResume replaces the arrays again from the database.
        imiParam = (IMINetDoor.IMIDeviceMgrParam) VLinkParam.popParam(getIntent());
        imiClient = imiParam.cli;
        arrDevices = imiParam.devices;
        desDevices = imiParam.desDevices;
        // Created on the main thread with no Looper argument, so messageProcess runs there and may
        // update views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.e("TAG", "group=" + group + " checkedId=" + checkedId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pending messages are dropped first, so no queued reply reaches messageProcess once the
        // screen is stopped.
        handler.removeCallbacksAndMessages(null);
        imiClient.unRegisterEventHandle(handler);
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.e("IMIEDIT", "onResume");
        // Each resume re-registers the handler and rereads both arrays for this cid, so the rows
        // are rebuilt from the database rather than from the Intent.
        imiClient.registerEventHandle(handler);
        arrDevices = IMINetDoor.dbIMIGetIMIDevices(imiClient.str_cid);
        desDevices = IMINetDoor.dbIMIGetDeviceSubset(imiClient.str_cid);
        initDeviceTypes();
        // Add is hidden once the stored count reaches the maximum for this cid; with a maximum of
        // 8, 8 rows hide it (8 <= 8) while 7 rows keep it visible.
        if (IMINetDoor.dbIMIGetDeviceMaxNum(imiClient.str_cid) <= arrDevices.length()) {
            findViewById(R.id.add).setVisibility(View.GONE);
        } else {
            findViewById(R.id.add).setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Builds an AddDevice request for one new device and sends it. It returns false only if
     * encoding or JSON building fails; a device-side error comes back later as an AddDevice reply
     * in messageProcess.
     */
    private boolean addDevice(String dev_name, int dev_type, int dev_key_type) {
        try {
            // next free ID is one above the highest ID in use
            int next_id = 0;
            for (int z = 0; z < arrDevices.length(); z++) {
                // Using >= means an ID equal to the running value also bumps it: with IDs 0, 3, 1
                // the value goes 1, 4, 4 and the new device gets 4. An empty list gives 0.
                if (arrDevices.getJSONObject(z).getInt("ID") >= next_id) {
                    next_id = arrDevices.getJSONObject(z).getInt("ID") + 1;
                }
            }
            String result = null;
            try {
                // The name travels as Base64 of its UTF-8 bytes, the form initDeviceTypes decodes
                // for display; Base64.DEFAULT also adds line breaks to the output.
                result = new String(Base64.encodeToString(dev_name.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            JSONObject json = new JSONObject();
            json.put("REQ", "AddDevice");

            JSONObject data = new JSONObject();
            data.put("ID", next_id);
            data.put("KeyType", dev_key_type);
            data.put("Name", result);

            JSONObject device = new JSONObject();
            device.put("Type", dev_type);
            device.put("Index", -1);

            device.put("Data", data);
            JSONArray array = new JSONArray();
            array.put(device);

            json.put("Devices", array);

            imiClient.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends a RemoveDevice request for one ID. The row is not removed here, only when the matching
     * reply arrives in messageProcess. Returns false only if building the JSON fails.
     */
    private boolean removeDevice(int id) {
        try {
            JSONObject json = new JSONObject();
            json.put("REQ", "RemoveDevice");
            JSONObject data = new JSONObject();
            data.put("ID", id);
            JSONArray array = new JSONArray();
            array.put(data);

            json.put("Devices", array);

            Log.e("removeDevice", json.toString());
            imiClient.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    IMIDevice[] delButtonids = null;
    IMIDevice[] editButtonids = null;

    @Override
    public void onClick(View v) {
        // Row buttons are checked before the switch because their IDs are assigned at run time and
        // cannot be case labels.
        int getid = v.getId();
        if (delButtonids != null) {
            for (int i = 0; i < delButtonids.length; i++) {
                if (getid == delButtonids[i].id) {
                    // The device is taken now: a reply may rebuild the rows while the dialog is
                    // open.
                    final int devid = delButtonids[i].devid;
                    // Removal is sent only after confirmation; the dialog is not cancelable, so it
                    // closes only through its two buttons.
                    AlertDialog.Builder startDialog = new AlertDialog.Builder(this);
                    startDialog.setTitle(getString(R.string.str_set_remove_device_sure)).setMessage("").setCancelable(false)
                            .setPositiveButton(getString(R.string.str_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            removeDevice(devid);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.str_cancle),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();

                    return;
                }
            }
        }
        if (editButtonids != null) {
            for (int i = 0; i < editButtonids.length; i++) {
                if (getid == editButtonids[i].id) {
                    Intent intent = new Intent(this, IMIDeviceAddModify.class);
                    // The shared parameter object is changed in place, so mode and imiDeviceId
                    // stay set on it after the new screen starts.
                    imiParam.mode = "Edit";
                    imiParam.imiDeviceId = editButtonids[i].devid;
                    VLinkParam.pushParam(intent, imiParam);
                    startActivity(intent);
                    Log.e("startActivity", "Edit");

                    return;
                }
            }
        }

        // Reached only when the ID matched no row button.
        switch (getid) {
            case R.id.add: {
                Intent intent = new Intent(this, IMIDeviceAddModify.class);
                imiParam.mode = "Add";
                VLinkParam.pushParam(intent, imiParam);
                startActivity(intent);
                break;
            }
            case R.id.back: {
                finish();
                break;
            }
        }
    }

    /**
     * Handles events the client posts to the handler: JSON replies arrive as raw bytes in msg.obj,
     * and an offline status closes the screen.
     */
    void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case IMIClient.MSG_JSON_RECVED:
                byte[] cmd_data = (byte[]) msg.obj;
                // The bytes decode with the platform default charset, which is UTF-8 on Android.
                String str = new String(cmd_data);
                Log.e("MSG_NET_DATA", str);

                try {
                    JSONObject object = new JSONObject(str);
                    // Objects without RES are ignored; text that is not valid JSON only reaches
                    // the catch below and is logged.
                    if (object.isNull("RES")) {
                        return;
                    }
                    String strResult = object.getString("RES");
                    if (strResult.equals("AddDevice")) {
                        int err = 0;
                        JSONArray devices = object.getJSONArray("Devices");
                        // Only the first entry of Devices is read; an empty array throws
                        // JSONException, which is only logged.
                        JSONObject jobj = devices.getJSONObject(0);
                        if (!jobj.isNull("Errno")) {
                            err = jobj.getInt("Errno");
                        }
                        // A missing Errno counts as 0; codes 0, 11 and 12 close the screen, and
                        // any other code leaves it open.
                        if (err == 0 || err == 11 || err == 12) {
                            finish();
                        }
                    } else if (strResult.equals("RemoveDevice")) {
                        int err = 0;
                        JSONArray devices = object.getJSONArray("Devices");
                        JSONObject jobj = devices.getJSONObject(0);
                        if (!jobj.isNull("Errno")) {
                            err = jobj.getInt("Errno");
                        }
                        int id = jobj.getInt("ID");
                        // Errno 0 or 13 drops the matching row locally and redraws without
                        // rereading the database; the loop returns after the first match, and an
                        // unknown ID changes nothing.
                        if (err == 0 || err == 13) {
                            for (int z = 0; z < arrDevices.length(); z++) {
                                if (id == arrDevices.getJSONObject(z).getInt("ID")) {
                                    arrDevices.remove(z);
                                    initDeviceTypes();
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case VLinkClient.MSG_STS_OFFLINE:
                // Going offline closes the screen, as a successful AddDevice reply does.
                finish();
                break;
        }
    }

    /**
     * Opens the add/modify screen in Add mode, using the same steps as the add case in onClick.
     */
    void imiDeviceAddModify() {
        Intent intent = new Intent(this, IMIDeviceAddModify.class);
        imiParam.mode = "Add";
        VLinkParam.pushParam(intent, imiParam);
        startActivity(intent);
    }

    /**
     * Links one generated button ID to the device ID it acts on; initDeviceTypes fills only id and
     * devid.
     */
    private class IMIDevice {
        public int id;
        public int devid;
        int type;
        public int keyType;
        int selected;
    }

    /**
     * Rebuilds every row from arrDevices and replaces both lookup arrays, so onClick sees IDs that
     * match the current rows. removeAllViews runs first so a resume or a removal does not leave
     * duplicate rows.
     */
    private void initDeviceTypes() {
        tabeLayout.removeAllViews();
        try {
            delButtonids = new IMIDevice[arrDevices.length()];
            editButtonids = new IMIDevice[arrDevices.length()];
            for (int i = 0; i < arrDevices.length(); i++) {
                JSONObject jobj = arrDevices.getJSONObject(i);
                View v = View.inflate(this, R.layout.imi_edit_typelist, null);
                TextView tName = (TextView) v.findViewById(R.id.deviceName);
                String encoded = jobj.getString("Name");
                // The decoded bytes become a String in the default charset, reversing the Base64
                // encoding used in addDevice.
                tName.setText(new String(Base64.decode(encoded, Base64.DEFAULT)));

                Button btnDel = (Button) v.findViewById(R.id.btnDel);
                // Each button gets a base plus the row index, so row 2 gets 8952202 for delete and
                // 1153418 for edit, and onClick can find its row by ID.
                btnDel.setId(8952200 + i);
                btnDel.setOnClickListener(this);
                delButtonids[i] = new IMIDevice();
                delButtonids[i].id = btnDel.getId();
                delButtonids[i].devid = jobj.getInt("ID");

                Button btnEdit = (Button) v.findViewById(R.id.btnEdit);
                btnEdit.setId(1153416 + i);
                btnEdit.setOnClickListener(this);
                editButtonids[i] = new IMIDevice();
                editButtonids[i].id = btnEdit.getId();
                // Both entries for a row carry the same device ID, so delete and edit act on the
                // same device.
                editButtonids[i].devid = delButtonids[i].devid;

                // bit 0 of "Attr" marks a device that cannot be deleted
                if (!jobj.isNull("Attr") && (jobj.getInt("Attr") & 1) == 1) {
                    btnDel.setVisibility(View.INVISIBLE);
                }

                tabeLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void release() {

    }
}
