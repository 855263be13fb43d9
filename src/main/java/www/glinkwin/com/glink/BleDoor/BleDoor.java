/*
 * Runs a screen that links to a door controller through SYWBle, asks it for a key, then sends door
 * commands and shows the power, battery and door states it reports. BLE events and a 100 ms tick
 * from a background thread all arrive as messages on mHandler, and messageProcess handles them on
 * the main thread. The link state is held in connectOk, getPwdOk and connect_ok_ret, which the
 * key-request thread also reads and writes, while connect_timeout counts down on the ticks and
 * sends MSG_CONNECT when it runs out. The lifecycle sets the order: onCreate installs the handler
 * and password, onResume starts connecting and the tick thread, and onStop stops the thread and
 * drops the link.
 */
package www.glinkwin.com.glink.BleDoor;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.vscomm.net.vlink.VLinkParam;

/**
 * The activity is its own click listener, so the back control and the four door buttons all go
 * through onClick.
 */
public class BleDoor extends Activity implements View.OnClickListener {
    final String TAG = "BleDoor";
    private SSUDPClient mClient;


    private TextView tv_back;
    /**
     * Keeps the tick thread looping and allows the delayed reconnect after BLE_MSG_DISCONNECT.
     * Clearing it stops both within about one tick.
     */
    private boolean run;
    private Handler mHandler;
    private SYWBle ble;
    /**
     * Volatile because the key-request thread started in BLE_MSG_FIND_CTRLPOINT reads it and
     * clears it, while the main thread also writes it.
     */
    private volatile boolean connectOk;

    private TextView labelACPowerSts;
    private TextView labelDoorSts;
    private TextView labelBTPowerSts;
    /**
     * These four hold bytes 4 to 7 of the last DOOR_READ packet. Java bytes are signed, so a 0xFF
     * byte is stored as -1, which is the value updataDoorLabel matches.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    private int pwderror;
    private int sendcnt;
    /**
     * Set only by BLE_MSG_GETPWDOK. Until it is true, door buttons do nothing and the periodic
     * status poll is skipped.
     */
    private volatile boolean getPwdOk;
    private boolean readyLink;

    private int linkTicks = 0;

    private ImageView image_mic;
    private ImageView image_ring;
    private ImageView image_video;
    private ImageView image_mute;

    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;

    /**
     * These codes share messageProcess with SYWBle.BLE_MSG_* (97 to 109), so they must not
     * collide with them.
     */
    private final int MSG_CONNECT_TIMEOUT = 99999;
    private final int MSG_CONNECT = 99998;
    private final int MSG_TICKS_100 = 99997;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A brand with no layout of its own gets the plain activity_ble_door.
        if(ObveRa_2.type == ObveRa_2.SMARTDOOR)
            setContentView(R.layout.activity_ble_door);
        else if (ObveRa_2.type == ObveRa_2.YINGLONG)
            setContentView(R.layout.activity_ble_door_yinglong);
        else if(ObveRa_2.type == ObveRa_2.OMKER)
            setContentView(R.layout.activity_ble_door_omker);
        else if(ObveRa_2.type == ObveRa_2.VSAFE)
            setContentView(R.layout.activity_ble_door_vsafe);
        else if(ObveRa_2.type == ObveRa_2.JUGUANG)
            setContentView(R.layout.activity_ble_door_juguang);
        else if(ObveRa_2.type == ObveRa_2.JINSHANG)
            setContentView(R.layout.activity_ble_door);
        else if(ObveRa_2.type == ObveRa_2.FUCHANG)
            setContentView(R.layout.activity_ble_door_fuchang);
        else if(ObveRa_2.type == ObveRa_2.AIDOOR)
            setContentView(R.layout.activity_ble_door);
        else if(ObveRa_2.type == ObveRa_2.CALIMET)
            setContentView(R.layout.activity_ble_door);
        else if(ObveRa_2.type == ObveRa_2.ALCANO)
            setContentView(R.layout.activity_ble_door_alcano);
        else
            setContentView(R.layout.activity_ble_door);

        WindowStyleUtils.setWindowStyle(this,true,"#aa5a5c59");


        initView();
        // The handler is detached and scanning turned off before mHandler exists, so events from
        // the shared instance are not delivered here in the meantime.
        ble = SYWBle.getInstance(this);
        ble.setHandler(null);
        ble.scanEnable(false);

        getPwdOk = false;
        connectOk  = false;
        run = false;

        // The device's sclient is kept. Its clientCfg.strcid is the argument passed to
        // ble.connect, and its strpwd seeds SmartDoorCtrl below.
        mClient = ((VDevice)VLinkParam.popParam(BleDoor.this.getIntent())).sclient;
        sendcnt = 0;
        // The handler is created on the main thread in onCreate, so every posted message and
        // Runnable, including those sent from the tick thread, runs on the UI thread and may touch
        // the labels.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
        ble = SYWBle.getInstance(BleDoor.this);
        ble.setHandler(mHandler);

        // The password is installed here, before onResume issues the first MSG_CONNECT, so it is
        // in place before any key request.
        SmartDoorCtrl.initPwd(mClient.clientCfg.strpwd.getBytes());
    }

    @Override
    public void onStop(){

        run = false;
        // The handler is detached before disconnecting, so the resulting BLE events do not reach
        // messageProcess and do not schedule reconnects while the screen is stopped.
        ble.setHandler(null);
        ble.mBluetoothAdapter.cancelDiscovery();
        ble.disconnect();
        super.onStop();
    }

    @Override
    public void onPause(){

        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();

        // Each resume starts from "not linked", so the buttons stay inert until the key is
        // obtained again.
        getPwdOk = false;
        connectOk  = false;

        labelACPowerSts.setText(getString(R.string.str_ble_linking));
        labelDoorSts.setText(" ");
        labelBTPowerSts.setText(" ");

        ble.setHandler(mHandler);
        ble.scanEnable(false);
        // The first connect is posted 200 ms after resume. connect_timeout is set to 3000 first,
        // but MSG_CONNECT then sets it to 0 or 1000 according to the result of ble.connect.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect_timeout = 3000;
                mHandler.sendEmptyMessage(MSG_CONNECT);
            }
        },200);

        // The check keeps a second tick thread from starting when resume follows a pause without
        // an onStop.
        if(!run)
        {
            run = true;
            new Thread(){
                public void run(){
                    // The thread only posts MSG_TICKS_100. All timing logic runs in
                    // messageProcess, and the loop ends within 100 ms of run turning false.
                    while(run) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(MSG_TICKS_100);
                    }
                }
            }.start();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.back:
                // Clearing run and sleeping 40 ms lets the tick loop see the flag before the
                // activity finishes. onStop then detaches the handler and disconnects.
                run = false;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.finish();
                break;
            case R.id.doorpanel_dn:
                // Door commands are ignored until the key has been obtained (BLE_MSG_GETPWDOK).
                if(!getPwdOk)
                    break;
                // Each door button sends its command byte and then asks for status straight away,
                // so the door label can update without waiting for the next poll.
                ble.doorwayCommand((byte) 0x06);
                ble.doorwayCommandGetStatus();
                break;
            case R.id.doorpanel_lock:
                if(!getPwdOk)
                    break;
                ble.doorwayCommand((byte) 0x12);
                ble.doorwayCommandGetStatus();
                break;
            case R.id.doorpanel_stop:
                if(!getPwdOk)
                    break;
                ble.doorwayCommand((byte) 0x10);
                ble.doorwayCommandGetStatus();
                break;
            case R.id.doorpanel_up:
                if(!getPwdOk)
                    break;
                ble.doorwayCommand((byte) 0x04);
                ble.doorwayCommandGetStatus();
                break;

            default:
                break;
        }
    }

    private void initView() {

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // Tints the status bar with a fixed blue, separate from the window style set in onCreate.
        tintManager.setTintColor(Color.parseColor("#399DFA"));

        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);
        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);

        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);
        labelACPowerSts.setText(getString(R.string.str_ble_linking));

    }


    /**
     * Counts ticks between status polls: it climbs from 0 to 6 and the next tick polls and resets
     * it, so a poll goes out about every 700 ms.
     */
    int get_status_ticks = 0;
    /**
     * Milliseconds left before a reconnect. The ticks take away 100 per tick while connect_ok_ret
     * is false, and 0 means nothing is pending.
     */
    int connect_timeout = 0;
    /**
     * True after ble.connect accepts a request. While it is true, the reconnect countdown is
     * frozen.
     */
    boolean connect_ok_ret = false;
    /**消息处理*/
    void messageProcess(Message msg) {

        Bundle b = msg.getData();

        switch (msg.what) {
            case SYWBle.BLE_MSG_CONNECTED:
                connectOk = true;
                labelACPowerSts.setText(getString(R.string.str_get_status));
                break;
            case SYWBle.BLE_MSG_FIND_CTRLPOINT:  // 请求蓝牙秘钥，失败则断开重连

                labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
                // A nonzero return means the key request could not be sent. The link is dropped
                // and MSG_CONNECT follows 200 ms later.
                if(ble.doorwayGetkeyCommand() != 0)
                {
                    connectOk = false;
                    ble.disconnect();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(MSG_CONNECT);
                        }
                    },200);
                    break;
                }

                        // Retries the key request up to 10 times, 500 ms apart (about 5 s), on its
                        // own thread started 200 ms later, so BLE_MSG_GETPWDOK and BLE_MSG_DISCONNECT
                        // are handled meanwhile. The loop stops early once the key arrives or the
                        // link drops.
                        mHandler.postDelayed(new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // sendcnt and connect_timeout are written on this worker thread
                                // without volatile, while connectOk and getPwdOk are volatile.
                                sendcnt = 10;
                                while(sendcnt > 0) {
                                    sendcnt--;
                                    if (!connectOk) {
                                        break;
                                    }
                                    if (getPwdOk) {
                                        return;
                                    }

                                    if (!getPwdOk) {
                                        if (ble.doorwayGetkeyCommand() != 0){
                                            connect_timeout = 1500;
                                            connect_ok_ret = false;
                                            getPwdOk = false;
                                            connectOk = false;
                                            ble.disconnect();
                                            return;
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // This is reached after all ten attempts run without the key, for
                                // example about 5 s of no BLE_MSG_GETPWDOK. It then drops the link
                                // and arms a 1500 ms countdown, so the ticks reconnect after about
                                // 15 ticks.
                                if(sendcnt < 1)
                                {
                                    connect_timeout = 1500;
                                    connect_ok_ret = false;
                                    getPwdOk = false;
                                    connectOk = false;
                                    ble.disconnect();
                                }
                            }
                        })::start, 200);

                break;
            case SYWBle.BLE_MSG_GETPWDOK:
                // Clearing the countdown cancels any reconnect the key thread armed. Getting the
                // status 100 ms later fills the labels before the first periodic poll.
                connect_timeout = 0;
                labelACPowerSts.setText(getString(R.string.str_ble_get_door_sts));
                getPwdOk = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.doorwayCommandGetStatus();
                    }
                },100);
                break;
            case SYWBle.BLE_MSG_DISCONNECT:
            {
                ///底层回调连接中断，延时后再进行连接操作
                Log.e("TAG","BLE_MSG_DISCONNECT");
                connectOk = false;
                labelACPowerSts.setText(getString(R.string.str_linking));
                labelDoorSts.setText(" ");
                labelBTPowerSts.setText(" ");
                linkTicks = 0;

                getPwdOk = false;
                connectOk  = false;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The run check keeps a disconnect that comes after onStop or back from
                        // starting a new connection.
                        if(run)
                            mHandler.sendEmptyMessage(MSG_CONNECT);
                    }
                },1000);

            }
                break;
            case SYWBle.BLE_MSG_DATA_RECVED:
                byte[] data = b.getByteArray("bledata");
                break;
            case SYWBle.BLE_MSG_PWDERR:
            {
                connectOk = false;
                labelACPowerSts.setText(getString(R.string.str_connect_pwd_err));
                labelDoorSts.setText(" ");
                labelBTPowerSts.setText(" ");
                // Only the password-error label and cleared labels are set here. The disconnect is
                // posted 5 ms later, and the code in this case schedules no reconnect.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.disconnect();
                    }
                },5);
            }
                break;
            case SYWBle.BLE_MSG_SMARTDOOR_DATA:
                data = b.getByteArray("DOOR_READ");
                // Indexes 4 to 7 are read with no length check, so DOOR_READ must hold at least 8
                // bytes.
                ac_power_sts = data[4];
                bt_power_sts = data[5];
                door_op_sts = data[6];
                door_pos_sts = data[7];
                updataDoorLabel();
                break;
            case MSG_TICKS_100:
                // Polling happens only when both flags are set. A failed status request tears the
                // link down the same way the key thread does and arms a 1.5 s reconnect.
                if(connectOk&&getPwdOk) {
                    if(get_status_ticks < 6) {
                        get_status_ticks++;
                    }
                    else {
                        get_status_ticks = 0;
                        if (ble.doorwayCommandGetStatus() != 0) {
                            connectOk = false;
                            getPwdOk = false;
                            ble.disconnect();
                            connect_timeout = 1500;
                            connect_ok_ret = false;
                        } else {
                            connect_timeout = 0;
                        }
                    }
                }

                // Example: after a failed MSG_CONNECT sets connect_timeout to 1000, ten ticks
                // bring it to 0, and MSG_CONNECT is sent again, so retries repeat about once a
                // second until ble.connect returns true.
                if(!connect_ok_ret) {
                    if (connect_timeout > 0) {
                        connect_timeout -= 100;
                        if (connect_timeout < 1) {
                            Log.e("MSG_CONNECT", "re MSG_CONNECT");
                            mHandler.sendEmptyMessage(MSG_CONNECT);
                        }
                    }
                }

                break;
            case MSG_CONNECT:
                // Success only freezes the countdown. Whether the link comes up is reported later
                // by BLE_MSG_CONNECTED or BLE_MSG_DISCONNECT.
                if(ble.connect(mClient.clientCfg.strcid)) {
                    connect_ok_ret = true;
                    connect_timeout = 0;
                }
                else {
                    connect_ok_ret = false;
                    connect_timeout = 1000;
                }
                break;
            default:
                break;
        }
    }

    /**更新门窗状态*/
    void updataDoorLabel(){
        // Values not listed leave a label as it was. Only -1 (a 0xFF byte) blanks it.
        switch (ac_power_sts){
            case 0x11:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
                break;
            case 0x4d:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
                break;
            case -1:
                labelACPowerSts.setText(" ");
            default:
                break;
        }
        switch (bt_power_sts){
            case 0x11:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
                break;
            case 0x7d:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
                break;
            case -1:
                labelBTPowerSts.setText(" ");
                break;
            default:
                break;
        }
        switch (door_op_sts){
            case 0x35: // 正在关
                labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                break;
            case 0x22: // 正在开
                labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                break;
            // Operation value 102 means the door label is chosen from door_pos_sts. Any position
            // besides 0, 100, 1 and -2 shows the idle text.
            case 102:
                switch (door_pos_sts){
                    case 0: // 关门到位
                        labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                        break;
                    case 100: // 开门到位
                        labelDoorSts.setText(getString(R.string.str_ble_door_opened));
                        break;
                    case 1: // 在中间位
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                        break;
                    case -2: // 限位错误
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
                        break;
                    default:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                        break;
                }
                break;
            // -52 is the signed form of the byte 0xCC, since door_op_sts is a Java byte.
            case -52: // 保护
                labelDoorSts.setText(getString(R.string.str_ble_door_safe));
                break;
            case 0x4b: // 上锁
                labelDoorSts.setText(getString(R.string.str_ble_door_locked));
                break;
            case -1:
                labelDoorSts.setText(" ");
                break;
            default:
                break;
        }
    }
}
