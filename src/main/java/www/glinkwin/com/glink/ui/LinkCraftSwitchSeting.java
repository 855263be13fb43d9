/*
 * Shows and edits the RF switch settings of one entry in a device's RFList, chosen by the "index"
 * extra. onCreate registers a handler with a VLinkClientRender and starts a retry loop that sends
 * rfReadInfo once a second. The first RFRead reply becomes tx433Json, the shared model that
 * initList and freshList draw and that onClick and onActivityResult change in place. The entry is
 * either a click switch with a SwitchDelay or an on/off switch driven by up to 12 TMJobs timer
 * rows, which are added through LinkCraftSwitchTimer. Nothing reaches the device until Save sends
 * the whole tx433Json with rfSaveInfo.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;

public class LinkCraftSwitchSeting extends Activity implements View.OnClickListener{
    private LinearLayout tabeLayout;
    /**
     * Position in RFList that every read and write of tx433Json targets; it comes from the "index"
     * extra.
     */
    private int selectedIndex = 0;
    private VDevice vDevice;
    private Handler handler;
    private VLinkFrameBuffer jsonFrame;
    private VLinkClient vClient;
    private VLinkClientRender clientRender;
    /**
     * Handler message that drives the config request loop in messageProcess.
     */
    private final int MSG_GET_RFCONFIG = 12;
    /**
     * Whole RF config as read from the device and then edited locally. It stays null until the
     * first RFRead reply, and most click handlers check for that before use.
     */
    private JSONObject tx433Json=null;
    /**
     * Remaining rfReadInfo attempts; set to 0 once a reply is parsed so the loop stops.
     */
    private int get_rf_config_cnt = 5;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("LinkCraftSwitchSeting","onCreate");
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        setContentView(R.layout.activity_linkcraft_switch_seting);

        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.radioButtonSwitchClick).setOnClickListener(this);
        findViewById(R.id.radioButtonSwitchOnOFF).setOnClickListener(this);
        findViewById(R.id.buttonSaves).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        ((EditText)findViewById(R.id.editTextms)).setText("1000");
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.editTextms).setEnabled(false);

        tabeLayout = (LinearLayout)findViewById(R.id.tableNew);

        // The device object is popped from the launching intent, and its VLinkClient is the
        // connection used for all requests here.
        vDevice = (VDevice) VLinkParam.popParam(this.getIntent());
        selectedIndex = getIntent().getIntExtra("index",0);
        vClient = vDevice.vLinkClient;

        // Runs messageProcess on the UI thread for both the retry loop and client events, so views
        // can be touched directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
        clientRender = new VLinkClientRender(vClient, handler);
        // buffer for RF config JSON frames (type TAGID_JSON)
        jsonFrame = new VLinkFrameBuffer(8, new byte[]{VLinkClient.TAGID_JSON});
        clientRender.addFrameBuffer(jsonFrame);

        // First tick of the request loop; later ticks are scheduled by messageProcess itself.
        handler.sendEmptyMessage(MSG_GET_RFCONFIG);

    }

    /**
     * Unregistering the handler before destroy keeps client events from reaching messageProcess
     * after this activity is gone.
     */
    private void clientDestroy() {
        try {
            clientRender.startVideoStream(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vClient.unRegisterEventHandle(handler);
        clientRender.destroy();
    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        clientDestroy();
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // Row widgets use ids built from their index: row i's switch is 8952166+i and its delete
        // button 8952200+i. With at most 12 rows these ranges (8952166..8952177, 8952200..8952211)
        // and the row ids from freshList (8952183..8952194) stay apart. The loop matches either
        // kind and returns, so the switch below only sees fixed layout ids.
        for(int i=0;i<12;i++)
        {
            if(view.getId() == 8952166+i) {
                Switch cb = (Switch) view;
                try {
                    // Only the local model changes; the Enable flag goes to the device on the next
                    // Save.
                    JSONArray tms = tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs");
                    if (cb.isChecked()) {
                        tms.getJSONObject(i).put("Enable", 1);
                    } else {
                        tms.getJSONObject(i).put("Enable", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            if(view.getId() == 8952200+i) {
                try {
                    JSONArray tms = tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs");
                    // Removing shifts later jobs down one place, so freshList must rebuild every
                    // row to renumber its ids to the new positions.
                    tms.remove(i);
                    freshList();
                    // Below 12 jobs again, so another can be added.
                    findViewById(R.id.add).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }


        }
        switch (view.getId()){

            case R.id.add:

                if(tx433Json == null)break;
                try {
                    Intent toTimer = new Intent(LinkCraftSwitchSeting.this,LinkCraftSwitchTimer.class);
                    tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).isNull("TMJobs");
                    startActivityForResult(toTimer,2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case  R.id.radioButtonSwitchClick:
                if(tx433Json == null)break;

                try {
                    // Values under 10 are raised to 10, e.g. "5" is stored as 10. A non-number is
                    // caught and leaves SwitchDelay as it was, but the UI still switches mode.
                    int timer =Integer.parseInt(((EditText)findViewById(R.id.editTextms)).getText().toString());
                    if(timer<10)
                        timer= 10;
                    tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).put("SwitchDelay",timer);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                findViewById(R.id.table).setVisibility(View.GONE);
                findViewById(R.id.editTextms).setEnabled(true);
                ((RadioButton)view).setChecked(true);
                ((RadioButton)findViewById(R.id.radioButtonSwitchOnOFF)).setChecked(false);
                break;
            case  R.id.radioButtonSwitchOnOFF:
                if(tx433Json == null)break;

                try {

                    // A SwitchDelay of 0 is what initList reads back as on/off mode, the mode that
                    // shows the timer table.
                    tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).put("SwitchDelay",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                findViewById(R.id.table).setVisibility(View.VISIBLE);
                findViewById(R.id.editTextms).setEnabled(false);
                ((RadioButton)view).setChecked(true);
                ((RadioButton)findViewById(R.id.radioButtonSwitchClick)).setChecked(false);

                break;
            case R.id.buttonSaves:
                if(tx433Json == null)break;

                try {
                    // In on/off mode timer stays 0, so SwitchDelay is written as 0 whatever the
                    // text field holds.
                    int timer = 0;
                    if(((RadioButton)findViewById(R.id.radioButtonSwitchClick)).isChecked()) {
                        timer = Integer.parseInt(((EditText) findViewById(R.id.editTextms)).getText().toString());
                        if (timer < 10)
                            timer = 10;
                    }
                    tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).put("SwitchDelay",timer);

                    Log.e("buttonSaves",tx433Json.toString());
                    // The full config, with every RFList entry, is sent. A reply with RES "RFAdd"
                    // closes this screen in messageProcess.
                    clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.edit:
                if(tx433Json == null)
                    return;

                // Shows or hides the delete buttons of the current rows.
                editList();
                break;
            case R.id.back:
                finish();
                break;

        }
    }

    void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case MSG_GET_RFCONFIG:
                // Each tick sends one rfReadInfo and reschedules itself 1000 ms later. With the
                // counter starting at 5, ticks at 5, 4, 3, 2 and 1 send, and the tick at 0 does
                // nothing, which ends the loop. Setting the counter to 0 on a parsed reply ends it
                // early.
                if (get_rf_config_cnt > 0) {
                    try {
                        clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());

                        if (get_rf_config_cnt == 8) {
                            clientRender.startVideoStream(2, 1);
                        }
                        if (get_rf_config_cnt > 0) {
                            get_rf_config_cnt--;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(MSG_GET_RFCONFIG);
                            }
                        }, 1000);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case VLinkClient.MSG_DISCONNECTED:
                // client event: close this screen
                finish();
                break;
            case VLinkClientRender.MSG_FRAME_RECVED:
                // JSON frames ready
                while (true) {
                    VLinkFrameBuffer.Frame frame = jsonFrame.get();
                    if (frame == null) {
                        break;
                    }
                    try {
                        JSONObject json = new JSONObject(new String(frame.buffer, 0, frame.size));
                        Log.e("json",json.toString());
                        // This check is the body of the next if, so only the first RFRead reply is
                        // taken. Later replies are logged and ignored, and local edits are not
                        // overwritten.
                        if(tx433Json == null)
                        if(json.getString("RES").equals("RFRead")){
                            // A reply without data, or without RFList, still yields a model with
                            // an empty RFList, so later getJSONArray("RFList") calls find it.
                            if(json.isNull("data")){
                                tx433Json = new JSONObject();
                            }else{
                                tx433Json = json.getJSONObject("data");
                            }

                            if(tx433Json.isNull("RFList"))
                            {
                                JSONArray RFList = new JSONArray();
                                tx433Json.put("RFList",RFList);
                            }
                            initList(tx433Json);
                            get_rf_config_cnt = 0;
                        }
                        if(json.getString("RES").equals("RFAdd")){
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonFrame.free();
                }
                break;

        }
    }


    /**
     * Flips each delete button between shown and hidden, one button per existing job, so the same
     * Edit button enters and leaves edit mode.
     */
    private void editList()
    {

        try {
            JSONArray list = null;

            list = tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs");

            for(int index = 0 ;index <list.length(); index++)
            {
                if(findViewById(8952200+index).getVisibility()==View.VISIBLE)
                    findViewById(8952200+index).setVisibility(View.GONE);
                else
                    findViewById(8952200+index).setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the timer table from scratch. Each TMJobs entry becomes one inflated row whose ids
     * are set from its index, so the ids match the current positions. If the entry has no TMJobs
     * the table is only cleared.
     */
    private void freshList() {
        try {
            JSONArray list = tx433Json.getJSONArray("RFList");
            tabeLayout.removeAllViews();
            if(!list.getJSONObject(selectedIndex).isNull("TMJobs"))
            {
                String str_Week[]={
                        getResources().getString(R.string.str_week1),
                        getResources().getString(R.string.str_week2),
                        getResources().getString(R.string.str_week3),
                        getResources().getString(R.string.str_week4),
                        getResources().getString(R.string.str_week5),
                        getResources().getString(R.string.str_week6),
                        getResources().getString(R.string.str_week7)};

                JSONArray tms = tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs");
                for(int i=0;i<tms.length();i++) {


                    View  inflate = View.inflate(this,R.layout.linkcraft_tmitm,null);
                    inflate.setId(8952183+i);

                    // TMS is minutes after midnight, e.g. 605 is shown as "10:05".
                    int time = tms.getJSONObject(i).getInt("TMS");
                    int week = tms.getJSONObject(i).getInt("WeekMask");

                    String strWeek = "  ";

                    // WeekMask bit 0 maps to str_week1 and bit 6 to str_week7. 127 sets all seven
                    // bits and shows the daily text. E.g. 5 (binary 101) lists week1 and week3,
                    // and a mask of 0 leaves only the leading spaces.
                    if (week == 127)
                        strWeek += getResources().getString(R.string.str_daily);
                    else if (week > 0) {
                        for (int cnt = 0; cnt < 7; cnt++) {
                            if ((week & 1) > 0) {
                                strWeek += str_Week[cnt];
                                strWeek += " ";
                            }
                            week = week >> 1;
                        }
                    }
                    ((TextView)inflate.findViewById(R.id.textDate)).setText(String.format("%02d:%02d",time/60,time%60));
                    ((TextView)inflate.findViewById(R.id.textWeek)).setText(strWeek);
                    ((TextView)inflate.findViewById(R.id.textOnOff)).setText(" "+tms.getJSONObject(i).getString("Status")+" ");

                    Button btn = ((Button)inflate.findViewById(R.id.btnDel));
                    btn.setId(8952200+i);
                    btn.setOnClickListener(this);

                    Switch swi = ((Switch)inflate.findViewById(R.id.switchEnable));
                    swi.setId(8952166+i);
                    swi.setOnClickListener(this);

                    // A job without Enable is shown as off.
                    if(!tms.getJSONObject(i).isNull("Enable") && tms.getJSONObject(i).getInt("Enable")==1)
                        swi.setChecked(true);
                    else
                        swi.setChecked(false);

                    tabeLayout.addView(inflate);

                }

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only the entry at selectedIndex; the loop skips the others, and if selectedIndex is
     * past the end nothing is drawn. A SwitchDelay above 0 selects click mode and puts the value
     * in the text field, while a missing or 0 value selects on/off mode.
     */
    private void initList(JSONObject json)
    {
        try {
            JSONArray list = json.getJSONArray("RFList");

            for (int index = 0; index < list.length(); index++) {

                if (index != selectedIndex)
                    continue;
                ((TextView)findViewById(R.id.titleName)).setText(list.getJSONObject(index).getString("name"));
                int swdelay =0;
                if (!list.getJSONObject(index).isNull("SwitchDelay")) {
                    swdelay = list.getJSONObject(index).getInt("SwitchDelay");
                }
                if(swdelay>0){

                    ( (RadioButton)findViewById(R.id.radioButtonSwitchClick)).setChecked(true);
                    ( (RadioButton)findViewById(R.id.radioButtonSwitchOnOFF)).setChecked(false);
                    ((EditText)findViewById(R.id.editTextms)).setText(""+swdelay);
                    findViewById(R.id.table).setVisibility(View.GONE);
                    findViewById(R.id.editTextms).setEnabled(true);
                }else{
                    ( (RadioButton)findViewById(R.id.radioButtonSwitchClick)).setChecked(false);
                    ( (RadioButton)findViewById(R.id.radioButtonSwitchOnOFF)).setChecked(true);
                    findViewById(R.id.table).setVisibility(View.VISIBLE);
                    findViewById(R.id.editTextms).setEnabled(false);
                }

                // The add button is hidden at 12 jobs, the same cap onActivityResult keeps. With
                // no TMJobs its visibility is left as it is.
                if (!list.getJSONObject(index).isNull("TMJobs")) {
                    if (tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs").length()>=12) {
                        findViewById(R.id.add).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.add).setVisibility(View.VISIBLE);
                    }
                }
                freshList();
                break;


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The timer screen returns RESULT_OK with a new job after Save, and 1 after back or a JSON error.
        switch (resultCode) {
            case RESULT_OK:
                // The new job was pushed by LinkCraftSwitchTimer with VLinkParam and is popped
                // here.
                JSONObject tmjson = (JSONObject) VLinkParam.popParam(data);
                try {
                    JSONArray tms;
                    // The first job creates TMJobs. Later jobs are appended only while there are
                    // fewer than 12, so a 13th is dropped.
                    if (tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).isNull("TMJobs")) {
                        tms = new JSONArray();
                        tms.put(tmjson);
                        tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).put("TMJobs",tms);
                    }else{
                        tms = tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).getJSONArray("TMJobs");
                        if(tms.length()<12){
                            tms.put(tmjson);
                            tx433Json.getJSONArray("RFList").getJSONObject(selectedIndex).put("TMJobs",tms);
                        }

                        if(tms.length()>=12)
                            findViewById(R.id.add).setVisibility(View.GONE);
                    }
                    // Redraws the whole entry, including the mode controls, the add button and the
                    // job rows.
                    initList(tx433Json);

                    Log.e("onActivityResult",tx433Json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
