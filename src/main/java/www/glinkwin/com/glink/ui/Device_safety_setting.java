/*
 * Loads a device's alarm configuration over the SSUDPFtp link, shows its rules in a list, and
 * writes edits back to the device. On creation the remote rtmsg.cfg is downloaded to
 * FilePathManager.rtmsgCfgName, parsed into the static alarmCfg and ivsAlarmRuleArray, and copied
 * into rule_list for the adapter. Saving packs the config and rules into that local file and
 * uploads it. The progress callback then uploads each changed sound one at a time and finally
 * sends command 30 through the same client. List updates and saves go through the handler, so they
 * run on the main thread after onCreateView has built the list and adapter.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.AlarmRuleListAdapter;
import www.vscomm.net.vlink.VLinkParam;

public class Device_safety_setting extends Fragment implements View.OnClickListener{
    ListView listView;
    private AlarmRuleListAdapter adapter;
    private List<Map<String, Object>> rule_list;

    /**
     * Index of the device in SSUDPClientGroup, taken from the fragment arguments; it also picks
     * the client for FTP and the device passed to the area screen.
     */
    int device_position;
    public Handler handler;
    /**
     * Handler code that starts a save; code 0 rebuilds the list from the rules and code 1 only
     * refreshes the adapter.
     */
    public final static int MSG_SAVE = 0x60;
    private AlertDialog waitDlg = null;

    /*设备设置项中的安全设置*/
    static IVSConfig alarmCfg = new IVSConfig();
    /**
     * Rules in file order, static so other classes can reach them through the static accessors
     * below; null until the first onCreateView and emptied on each later one.
     */
    static ArrayList<AlarmRule> ivsAlarmRuleArray = null;

    SSUDPClient mClient;
    SSUDPFtp mftp;
    /**
     * Set while a save runs, from the start of the config upload until the last upload ends or
     * fails to start; a save requested meanwhile is dropped.
     */
    boolean isuploading = false;
    /**
     * Drives the upload chain: each finished transfer (status 1 or -1) starts the next queued
     * sound with this same listener, so uploads run one after another. With sounds A and B queued:
     * the config ends, A starts and the queue is [B]; A ends, B starts and the queue is empty; B
     * ends with status 1, so the command is sent and the dialog closes.
     */
    private SSUDPFtp.OnProgressChangeListener mOnupProgress =
            new SSUDPFtp.OnProgressChangeListener () {
                @Override
                public void OnProgressChange(int status, int progress) {
                    if(status == -1 || status == 1) {
                        // The queue head is removed only after its upload has started, so a start
                        // failure leaves it queued for soundsNotUploaded to reset.
                        if(uploadFileArray.size() > 0) {
                            String strfile = uploadFileArray.get(0).toString();
                            int ret = mftp.uploadFile(FilePathManager.soundPath+ "/" +strfile,
                                    "/mnt/sdmmc/sound/" + strfile, 1, mOnupProgress);
                            // Nonzero means the transfer could not start and no callback will
                            // follow to end the save, so the dialog and flag are cleared here.
                            if(ret != 0) {
                                waitStop();
                                soundsNotUploaded();
                                while(uploadFileArray.size() > 0)
                                    uploadFileArray.remove(0);
                                isuploading = false;
                            } else {
                                uploadFileArray.remove(0);
                            }
                        } else {
                            // Only the last transfer's status counts here; a -1 on an earlier
                            // sound still moved on to the next one.
                            if(status == 1) {   //上传否正常结束
                                updateAlarmConfig();
                            }
                            waitStop();
                            isuploading = false;
                        }
                    }
                }
            };

    /**
     * Sound file names waiting for upload, filled during a save and drained by the progress
     * listener; each name is used both under soundPath locally and in the device's sound folder.
     */
    ArrayList<String> uploadFileArray = new ArrayList<>();

    /** The sounds still queued were not uploaded: the next save queues them again. */
    private void soundsNotUploaded() {
        for (AlarmRule rule : ivsAlarmRuleArray)
            if (uploadFileArray.contains(rule.soundName))
                rule.oldSoundName = "";
    }

    /**
     * Shown only after the config upload has started; the reference is kept so waitStop can close
     * it from the progress listener.
     */
    protected void waitDialog() {
        waitDlg = new AlertDialog.Builder(getContext()).setTitle(null).setMessage("正在保存，请稍后...")
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Clears the reference so a repeated call does nothing.
     */
    protected void waitStop() {
        if(waitDlg != null) {
            waitDlg.dismiss();
            waitDlg = null;
        }
    }
    /***************************************************************************
     *上传设置信息
     **************************************************************************/
    void updateAlarmConfig() {
        // 通知设备刷新报警配置
        mClient.sendCommand((byte) 30);
    }

    void messageProcess(Message msg) {
        switch(msg.what) {
            case 0:
                // Rebuilt from scratch so rule_list stays index for index with ivsAlarmRuleArray;
                // the delete path depends on that match.
                while(rule_list.size() > 0)
                    rule_list.remove(0);
                for(int i=0; i<ivsAlarmRuleArray.size(); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    AlarmRule alarmRule = ivsAlarmRuleArray.get(i);
                    item.put("week", alarmRule.week_bit);
                    item.put("starttime", alarmRule.time_start);
                    item.put("endtime", alarmRule.time_end);
                    item.put("ivstype", alarmRule.alarm_mode);
                    item.put("soundrep", alarmRule.replay_cnt);
                    item.put("soundname", alarmRule.soundName);
                    // Each flag holds the masked bit, not 0 or 1: funmask 5 gives ruleenable 1,
                    // soundenable 4 and msgpush 0.
                    item.put("ruleenable", alarmRule.funmask & 0x1);
                    item.put("soundenable", alarmRule.funmask & 0x4);
                    item.put("msgpush", alarmRule.funmask & 0x2);
                    rule_list.add(item);
                }
                adapter.notifyDataSetChanged();
                break;
            case 1:
                adapter.notifyDataSetChanged();
                break;
            case MSG_SAVE:
                if(this.isuploading == false) {
                    isuploading = true;
                    int i;
                    // member2byte packs the fields into each buffer before the buffers are
                    // written.
                    alarmCfg.member2byte();
                    for(i=0; i<ivsAlarmRuleArray.size(); i++) {
                        ivsAlarmRuleArray.get(i).member2byte();
                    }
                    //msg_cfg
                    File tarCfgFile = new File(FilePathManager.rtmsgCfgName);
                    try {
                        // Deleting and recreating truncates the file; its layout is the config
                        // buffer followed by the rule buffers back to back, the layout
                        // readAlarmConfigFile parses.
                        if (tarCfgFile.isFile())
                        {
                            tarCfgFile.delete();
                        }
                        tarCfgFile.createNewFile();
                        FileOutputStream tarCfgOs = new FileOutputStream(tarCfgFile);
                        tarCfgOs.write(alarmCfg.buffer);
                        for(i=0; i<ivsAlarmRuleArray.size(); i++) {
                            AlarmRule rule = ivsAlarmRuleArray.get(i);
                            tarCfgOs.write(rule.buffer);
                            // A sound is queued only when the rule names one that differs from the
                            // name last loaded or queued. oldSoundName is updated here, before the
                            // upload has run; soundsNotUploaded undoes it if the upload can't
                            // start.
                            if(rule.soundName.length() > 0 &&
                                    (rule.oldSoundName.equals(rule.soundName)==false)) {
                                rule.oldSoundName = rule.soundName;
                                uploadFileArray.add(rule.soundName);
                            }
                        }
                        tarCfgOs.close();
                        //上传rtmsg文件
                        int ret = mftp.uploadFile(FilePathManager.rtmsgCfgName,
                                "/mnt/sdmmc/rtmsg/rtmsg.cfg", 1, mOnupProgress);
                        // Sounds are queued before this upload starts; if it cannot start they are
                        // reset and dropped and no dialog is shown. Sounds go out only after the
                        // progress listener reports the config upload done.
                        if(ret != 0) {
                            soundsNotUploaded();
                            while(uploadFileArray.size() > 0)
                                uploadFileArray.remove(0);
                            isuploading = false;
                        } else {
                            waitDialog();
                        }
                    } catch (IOException e) {
                        // A write failure leaves nothing uploaded but frees the flag so a later
                        // save can try again.
                        isuploading = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the config's own region list, not a copy, so callers see and change the live points.
     */
    public static ArrayList<Point> getIVSPoint() {
        return alarmCfg.ivs_region;
    }

    /**
     * The array is null before the first onCreateView, so these accessors need that to have run.
     */
    public static void addAlarmRule(AlarmRule r) {
        ivsAlarmRuleArray.add(r);
    }

    /**
     * position indexes ivsAlarmRuleArray in file order, the same order as the rows in the list.
     */
    public static AlarmRule getAlarmRule(int position) {
        return ivsAlarmRuleArray.get(position);
    }

    /**
     * Goes through the handler so the rebuild runs on the main thread even when called from a
     * transfer callback.
     */
    void updateRuleList() {
        handler.sendEmptyMessage(0);
    }

    /***************************************************************************
     *ftp应用
     **************************************************************************/
    void initFtp(int position) {
        // The client is kept apart from the FTP wrapper because updateAlarmConfig sends its
        // command through it directly.
        mClient = SSUDPClientGroup.getInstance().getDevice(position).sclient;
        mftp = new SSUDPFtp(mClient);
    }
    /**
     * The result arrives in mOnProgress; the list stays empty until that reports success.
     */
    void getAlarmConfigFile() {
        mftp.downLoadFile(FilePathManager.rtmsgCfgName,
                "/mnt/sdmmc/rtmsg/rtmsg.cfg", 0L, mOnProgress);
    }

    /*------------------------------------------------------------------*/
    private int ftpprogress = 0;
    private SSUDPFtp.OnProgressChangeListener mOnProgress =
            new SSUDPFtp.OnProgressChangeListener () {
                @Override
                public void OnProgressChange(int status, int progress) {
                    // Any other status, including a failed download, leaves the rules and the list
                    // unchanged.
                    if (status == 1)
                    {
                        readAlarmConfigFile();
                        updateRuleList();
                    }
                }
            };

    void defaultIVSConfig() {
        while(ivsAlarmRuleArray.size() < 0)
            ivsAlarmRuleArray.remove(0);
    }

    /**
     * Appends to ivsAlarmRuleArray; onCreateView empties it before the download, so a reload does
     * not duplicate rules.
     */
    void readAlarmConfigFile() {
        while(ivsAlarmRuleArray.size() < 0)
            ivsAlarmRuleArray.remove(0);
        //读取Msg文件
        int readlen = 0;

        FileInputStream  rtmsgfd = null;
        try {
            rtmsgfd = new FileInputStream(FilePathManager.rtmsgCfgName);
            readlen = rtmsgfd.read(alarmCfg.buffer);
            // A file shorter than the config buffer yields no rules at all.
            if(readlen == alarmCfg.buffer.length) {
                alarmCfg.byte2member();
                // Rules are fixed-size records; a short read or end of file (-1) ends the loop, so
                // a trailing partial record is ignored.
                while(true) {
                    AlarmRule item = new AlarmRule(getContext());
                    readlen = rtmsgfd.read(item.buffer);
                    if(readlen == item.buffer.length) {
                        item.byte2member();
                        // Recording the loaded name means a save uploads only sounds that changed
                        // since this load.
                        item.oldSoundName = item.soundName;
                        ivsAlarmRuleArray.add(item);
                    } else {
                        break;
                    }
                }
            }
            rtmsgfd.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }
    /**************************************************************************/
    private AlarmRuleListAdapter.OnEditButtonClickListener mOnEditButtonClick =
            new AlarmRuleListAdapter.OnEditButtonClickListener() {
        @Override
        public void OnEditButtonClick(int type, int position) {
            // Edit passes the rule index under the "device_position" key with request code 1;
            // onActivityResult rebuilds the list afterwards.
            if(type == 0) {  //编辑
                Intent intent = new Intent(getContext(), AlarmRuleSetDlg.class);
                intent.putExtra("device_position", position);
                startActivityForResult(intent, 1);
            } else {        //删除
                // Removing the same index from both lists keeps them aligned without a full
                // rebuild, so message 1 only refreshes the adapter.
                ivsAlarmRuleArray.remove(position);
                rule_list.remove(position);
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Hooks this fragment's save into the parent Device_Setting's save action.
     */
    public void setSaveButtonClickListener(Device_Setting device_setting) {
        device_setting.setOnsaveDeviceInfoListener(mOnSaveDeviceInfo);
    }
    private Device_Setting.onSaveDeviceInfo mOnSaveDeviceInfo = new Device_Setting.onSaveDeviceInfo() {
        @Override
        public void saveDeviceInfo() {
            // Posted rather than run directly so the save and its isuploading check happen on the
            // main thread.
            handler.sendEmptyMessage(MSG_SAVE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.device_safety_setting, container, false);
        Bundle bundle = getArguments();
        // The arguments must carry "device_position".
        device_position = bundle.getInt("device_position");
        TextView tv_alarmRuleAdd = (TextView)v.findViewById(R.id.alarmRuleAdd);
        tv_alarmRuleAdd.setOnClickListener(this);

        RelativeLayout tv_alarmAreaSet = (RelativeLayout)v.findViewById(R.id.alarmAreaSet);
        tv_alarmAreaSet.setOnClickListener(this);

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Rules left from a previously shown device are cleared before the new download fills the
        // array.
        if(ivsAlarmRuleArray == null) {
            ivsAlarmRuleArray = new ArrayList<AlarmRule>();
        } else {
            while(ivsAlarmRuleArray.size() > 0)
                ivsAlarmRuleArray.remove(0);
        }
        // The download starts before rule_list and the adapter exist; its callback only posts
        // message 0, which is handled after this method returns.
        initFtp(device_position);
        getAlarmConfigFile();

        rule_list = new ArrayList<>();
        listView = (ListView)v.findViewById(R.id.ruleListView);
        adapter = new AlarmRuleListAdapter(getActivity(), rule_list);
        listView.setAdapter(adapter);

        adapter.setEditButtonClickListener(mOnEditButtonClick);


        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds from the shared array whatever the request or result code, so adds, edits and
        // cancels all end in a refresh.
        updateRuleList();
    }

    @Override
    public void onClick(View v) {
        int _id = v.getId();
        Intent intent;
        switch (_id)
        {
            case R.id.alarmRuleAdd:
                intent = new Intent(getContext(), AlarmRuleSetDlg.class);
                // Index -1 matches no existing rule, unlike the edit path, which passes the rule's
                // index.
                intent.putExtra("device_position", -1);

                startActivityForResult(intent, 0);
                break;
            case R.id.alarmAreaSet:
                intent = new Intent(getContext(), MonitorAreaRealView.class);
                // The area screen gets the device object through VLinkParam rather than an index.
                VLinkParam.pushParam(intent, SSUDPClientGroup.getInstance().getDevice(device_position));
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

}
