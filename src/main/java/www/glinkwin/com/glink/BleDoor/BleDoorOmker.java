/*
 * Screen that drives a door controller over BLE and shows its AC power, battery and door state.
 * onResume posts a first MSG_CONNECT and starts a thread that sends MSG_TICKS_100 every 100 ms;
 * BLE events from SYWBle reach messageProcess through mHandler on the main thread. A successful
 * link leads to a key request with timed retries, and once BLE_MSG_GETPWDOK arrives the status is
 * read every 700 ms and its bytes are shown by updataDoorLabel. Reconnects are driven either by
 * connect_timeout, counted down on each tick, or by a MSG_CONNECT posted after a disconnect; door
 * buttons send commands only after the key was accepted. onStop ends the tick thread, detaches the
 * handler and disconnects.
 */
package www.glinkwin.com.glink.BleDoor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.vscomm.net.vlink.VLinkParam;

/**
 * The tick thread and the key-retry thread run off the main thread and share getPwdOk, connectOk,
 * sendcnt, connect_timeout and connect_ok_ret with the handler code.
 */
public class BleDoorOmker extends Activity implements View.OnClickListener {
    final String TAG = "BleDoor";

    private Handler mHandler;
    private int linkTicks = 0;
    private boolean readyLink;
    private SSUDPClient mClient;
    /**
     * Written on the main thread by BLE messages and read in a loop by the key-retry thread, which
     * exits as soon as either one changes.
     */
    private volatile boolean getPwdOk, connectOk;
    /**
     * Keeps the tick thread looping; onStop and the back button clear it, and a pending reconnect
     * after a disconnect checks it before sending MSG_CONNECT.
     */
    private boolean run;
    /**
     * Number of key requests the retry thread may still send; it is reset to 10 each time that
     * thread starts.
     */
    private int sendcnt;
    private int pwderror;

    private TextView tv_back;
    private TextView labelACPowerSts, labelDoorSts, labelBTPowerSts;
    private ImageView image_mic;

    private ImageView image_video;
    private ImageView image_ring;
    private ImageView image_mute;
    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;

    private SYWBle ble;
    /**
     * Bytes 4 to 7 of the latest status frame; a value of 0xff (-1 as a byte) blanks the matching
     * label.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    /**
     * Kept well above the SYWBle.BLE_MSG_* codes (97 to 109) handled in the same switch, so these
     * 99999, 99998 and 99997 never collide with them.
     */
    private final int MSG_CONNECT_TIMEOUT = 99999;
    private final int MSG_CONNECT = MSG_CONNECT_TIMEOUT - 1;
    private final int MSG_TICKS_100 = MSG_CONNECT_TIMEOUT - 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_door_omker);
        WindowStyleUtils.setWindowStyle(this, true, "#aa5a5c59");
        initView();

        ble = SYWBle.getInstance(this);
        // Detaches any handler the shared instance still holds until this screen's own handler is
        // built below.
        ble.setHandler(null);
        ble.scanEnable(false);
        getPwdOk = false;
        connectOk = false;
        run = false;
        // The device passed in the intent supplies the client whose cid is used by MSG_CONNECT and
        // whose password is given to SmartDoorCtrl.
        VDevice vd = (VDevice) VLinkParam.popParam(getIntent());
        mClient = vd.sclient;
        sendcnt = 0;

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
        ble = SYWBle.getInstance(this);
        ble.setHandler(mHandler);
        /* ble pwd */
        SmartDoorCtrl.initPwd(mClient.clientCfg.strpwd.getBytes());

        int[] ids = new int[]{R.id.doorpanel_up, R.id.doorpanel_dn, R.id.doorpanel_lock, R.id.doorpanel_stop};
        // Each of the four panel buttons gets the same listener; returning false leaves the touch
        // unconsumed, so the view still handles it normally.
        for (int i = 0; i < 4; i++) {
            findViewById(ids[i]).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("test", "DOWN");
                        panelDown(view, true);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Log.d("test", "UP");
                        panelDown(view, false);
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Press and release only swap the panel background; a press also sends the matching door
     * command when allowed.
     */
    public void panelDown(View view, boolean down) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.ctrlpanel);
        // Any release restores the neutral panel image, whichever button it was.
        if (!down) {
            layout.setBackgroundResource(R.drawable.omker_ctrl_pan);
            return;
        }

        switch (view.getId()) {
            case R.id.doorpanel_up:
                layout.setBackgroundResource(R.drawable.omker_open_sel);
                // Door commands are sent only after the key was accepted (BLE_MSG_GETPWDOK). Each one is
                // followed by a status read so the labels reflect the result.
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdOpen);
                    ble.doorwayCommandGetStatus();
                }
                break;
            case R.id.doorpanel_dn:
                layout.setBackgroundResource(R.drawable.omker_close_sel);
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdClose);
                    ble.doorwayCommandGetStatus();
                }
                break;

            case R.id.doorpanel_lock:
                layout.setBackgroundResource(R.drawable.omker_lock_sel);
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdLocked);
                    ble.doorwayCommandGetStatus();
                }
                break;
            case R.id.doorpanel_stop:
                layout.setBackgroundResource(R.drawable.omker_stop_sel);
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdStop);
                    ble.doorwayCommandGetStatus();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop() {
        run = false;
        ble.setHandler(null);
        // Stops any discovery still running on the adapter before the link is dropped.
        ble.mBluetoothAdapter.cancelDiscovery();
        ble.disconnect();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags start false, so door commands stay blocked until a new link and key exchange
        // succeed.
        getPwdOk = false;
        connectOk = false;
        labelACPowerSts.setText(getString(R.string.str_ble_linking));
        labelDoorSts.setText(" ");
        labelBTPowerSts.setText(" ");

        ble.setHandler(mHandler);
        ble.scanEnable(false);

        // The 3000 set here is overwritten by MSG_CONNECT, which leaves 0 on success or 1000 on
        // failure.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect_timeout = 3000;
                mHandler.sendEmptyMessage(MSG_CONNECT);
            }
        }, 200);

        // A new tick thread is started only when none is flagged as running.
        if (run == false) {
            run = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    while (run) {
                        try {
                            // One MSG_TICKS_100 per 100 ms sleep; that tick drives both status
                            // polling and the reconnect countdown.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(MSG_TICKS_100);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Command bytes passed to ble.doorwayCommand.
     */
    private final byte DoorCmdOpen = 0x04;
    private final byte DoorCmdClose = 0x06;
    private final byte DoorCmdStop = 0x10;
    private final byte DoorCmdLocked = 0x12;

    /**
     * AC and battery share 0x11 for "normal"; they are tested in separate switches, so the shared
     * value is not a clash.
     */
    private final byte ACPOWER_NORMAL = 0x11;
    private final byte BATTERPOWR_NORMAL = 0x11;
    private final byte ACPOWER_ERROR = 0x4d;
    private final byte BATTERPOWR_ERROR = 0x7d;

    /**
     * 0xcc and 0xfe are cast to byte and become -52 and -2, so they match the signed bytes taken
     * from the status frame.
     */
    private final byte DoorOpStsSafe = (byte) (0xcc);
    private final byte DoorOpStsOpening = 0x22;
    private final byte DoorOpStsClosing = 0x35;
    private final byte DoorOpStsStop = 0x4b;
    private final byte DoorOpStsError = 0x66;

    /**
     * Position codes are read only when the operation byte equals DoorOpStsError.
     */
    private final byte DoorPotStsClosed = 0x00;
    private final byte DoorPotStsIdle = 0x01;
    private final byte DoorPotStsErrorLimt = (byte) (0xfe);
    private final byte DoorPotStsOpened = 0x64;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doorpanel_up:
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdOpen);
                    ble.doorwayCommandGetStatus();
                }
                break;
            case R.id.doorpanel_dn:
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdClose);
                    ble.doorwayCommandGetStatus();
                }
                break;

            case R.id.doorpanel_lock:
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdLocked);
                    ble.doorwayCommandGetStatus();
                }
                break;
            case R.id.doorpanel_stop:
                if (getPwdOk) {
                    ble.doorwayCommand(DoorCmdStop);
                    ble.doorwayCommandGetStatus();
                }
                break;
            // Clearing run ends the tick loop after its current sleep, then the screen closes;
            // onStop then disconnects.
            case R.id.back:
                run = false;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.finish();
                break;
            default:
                break;
        }
    }

    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#399DFA"));
        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);
        labelACPowerSts.setText(getString(R.string.str_ble_linking));
    }

    void messageProcess(Message msg) {
        Bundle b = msg.getData();
        byte[] pBuf = null;
        switch (msg.what) {
            case SYWBle.BLE_MSG_CONNECTED:
                connectOk = true;
                labelACPowerSts.setText(getString(R.string.str_get_status));
                break;

            case SYWBle.BLE_MSG_DATA_RECVED:
                byte[] data = b.getByteArray("bledata");
                break;
            case SYWBle.BLE_MSG_FIND_CTRLPOINT: // request the key
                labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
                // A nonzero result means the request could not be sent: the link is dropped and a
                // new connect is tried 200 ms later.
                if (ble.doorwayGetkeyCommand() != 0) {
                    connectOk = false;
                    ble.disconnect();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(MSG_CONNECT);
                        }
                    }, 200);
                } else {
                    // Retries the key request up to 10 times, 500 ms apart (about 5 s in all), on
                    // its own thread started 200 ms later, so BLE_MSG_GETPWDOK and
                    // BLE_MSG_DISCONNECT are handled meanwhile. The loop stops early once the key
                    // is accepted or the link is lost.
                    mHandler.postDelayed(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendcnt = 10;
                            while (sendcnt > 0) {
                                sendcnt--;
                                if (connectOk == false) break;
                                if (getPwdOk == true) return;
                                if (getPwdOk == false) {
                                    if (ble.doorwayGetkeyCommand() != 0) {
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
                            // sendcnt is 0 only when all ten passes ran, including a last pass
                            // that found the link down. The link is then dropped and
                            // connect_timeout = 1500 with connect_ok_ret false makes the tick
                            // handler reconnect after 15 ticks (about 1.5 s).
                            if (sendcnt < 1) {
                                connect_timeout = 1500;
                                connect_ok_ret = false;
                                getPwdOk = false;
                                connectOk = false;
                                ble.disconnect();
                            }
                        }
                    })::start, 200);
                }
                break;
            case SYWBle.BLE_MSG_GETPWDOK: // key accepted
                // Zero cancels any pending reconnect countdown in the tick handler.
                connect_timeout = 0;
                labelACPowerSts.setText(getString(R.string.str_ble_get_door_sts));
                getPwdOk = true;
                //检查门机状态
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.doorwayCommandGetStatus();
                    }
                }, 100);
                break;
            case SYWBle.BLE_MSG_SMARTDOOR_DATA: // door status read
                pBuf = b.getByteArray("DOOR_READ");

                // The frame must hold at least 8 bytes; offsets 4 to 7 are AC power, battery,
                // operation and position.
                ac_power_sts = pBuf[4];
                bt_power_sts = pBuf[5];
                door_op_sts = pBuf[6];
                door_pos_sts = pBuf[7];
                updataDoorLabel();
                break;
            case SYWBle.BLE_MSG_DISCONNECT:
                Log.e("TAG", "BLE_MSG_DISCONNECT");
                connectOk = false;
                labelACPowerSts.setText(getString(R.string.str_linking));
                labelDoorSts.setText(" ");
                labelBTPowerSts.setText(" ");
                // The retry runs 1000 ms later and only while run is still set, so no reconnect is
                // attempted once the screen has stopped.
                linkTicks = 0;
                getPwdOk = false;
                connectOk = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (run) {
                            mHandler.sendEmptyMessage(MSG_CONNECT);
                        }
                    }
                }, 1000);
                break;
            case MSG_TICKS_100:
                // Polls only with a live link and an accepted key. get_status_ticks counts 0 to 6
                // and resets on the next tick, so a status read goes out every 7th tick, about
                // every 700 ms.
                if ((connectOk == true) && (getPwdOk == true)) {
                    if (get_status_ticks < 6) {
                        get_status_ticks++;
                    } else {
                        get_status_ticks = 0;
                        // A failed status read drops the link and sets up the same 1500 ms
                        // reconnect countdown used by the key-retry thread.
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
                // Counts down only while the last connect attempt failed. For example, 1000 drops
                // by 100 per tick and reaches 0 on the 10th tick, about 1 s later, which sends
                // MSG_CONNECT again.
                if (!connect_ok_ret && (connect_timeout > 0)) {
                    connect_timeout -= 100;
                    if (connect_timeout < 1) {
                        Log.e("MSG_CONNECT", "re MSG_CONNECT");
                        mHandler.sendEmptyMessage(MSG_CONNECT);
                    }
                }
                break;
            case MSG_CONNECT:
                // On success connect_ok_ret stops the countdown; on failure 1000 schedules a new
                // attempt about 1 s later through the ticks.
                if (ble.connect(mClient.clientCfg.strcid)) {
                    connect_ok_ret = true;
                    connect_timeout = 0;
                } else {
                    connect_ok_ret = false;
                    connect_timeout = 1000;
                }
                break;
            case SYWBle.BLE_MSG_PWDERR: // wrong password
                connectOk = false;
                labelACPowerSts.setText(getString(R.string.str_connect_pwd_err));
                labelDoorSts.setText(" ");
                labelBTPowerSts.setText(" ");
                // The link is dropped 5 ms later, after the error text has been set.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.disconnect();
                    }
                }, 5);
                break;
        }
    }

    /**
     * Codes not listed in a switch leave that label unchanged, so for example an unknown AC byte
     * keeps the previous "getting status" text.
     */
    void updataDoorLabel() {
        if (ac_power_sts != -1) {
            switch (ac_power_sts) {
                case ACPOWER_NORMAL:
                    labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
                    break;
                case ACPOWER_ERROR:
                    labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
                    break;
            }
        } else {
            labelACPowerSts.setText(" ");
        }
        if (bt_power_sts != -1) {
            switch (bt_power_sts) {
                case BATTERPOWR_NORMAL:
                    labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
                    break;
                case BATTERPOWR_ERROR:
                    labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
                    break;
            }
        } else {
            labelBTPowerSts.setText(" ");
        }
        if (door_op_sts != -1) {
            switch (door_op_sts) {
                case DoorOpStsSafe:
                    labelDoorSts.setText(getString(R.string.str_ble_door_safe));
                    break;
                case DoorOpStsOpening:
                    labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                    break;
                case DoorOpStsClosing:
                    labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                    break;
                case DoorOpStsStop:
                    labelDoorSts.setText(getString(R.string.str_ble_door_locked));
                    break;
                case DoorOpStsError:
                    // For this operation code the text comes from the position byte; any position
                    // not listed shows the idle text.
                    switch (door_pos_sts) {
                        case DoorPotStsClosed:
                            labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                            break;
                        case DoorPotStsIdle:
                            labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                            break;
                        case DoorPotStsErrorLimt:
                            labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
                            break;
                        case DoorPotStsOpened:
                            labelDoorSts.setText(getString(R.string.str_ble_door_opened));
                            break;
                        default:
                            labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));

                            break;
                    }

                    break;
            }
        } else {
            labelDoorSts.setText(" ");
        }
    }


    /**
     * True while the last ble.connect call reported success; it suppresses the reconnect
     * countdown.
     */
    boolean connect_ok_ret = false;
    /**
     * Milliseconds left before the tick handler sends MSG_CONNECT again; it is decremented by 100
     * per tick and is active only when connect_ok_ret is false. The key-retry thread also writes
     * it.
     */
    int connect_timeout = 0;
    /**
     * Ticks since the last status poll; it runs from 0 to 6.
     */
    int get_status_ticks = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items.
        return true;
    }
}
