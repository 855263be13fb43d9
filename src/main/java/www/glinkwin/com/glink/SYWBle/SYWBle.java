/*
 * Scans for Bluetooth LE door devices, tracks which are still in range, connects to one and sends
 * it framed commands, all through one shared instance. Scan callbacks feed addDevice, which posts
 * messages to myHandle; messageProcess keeps arrayListDevice (every device seen) and mLeDevices
 * (entries with a tick countdown), while a background thread counts the ticks down each second to
 * trigger rescans and removal notices. Connection, service discovery and incoming data go through
 * a BluetoothLeClass instance whose listeners report back here, and notices go to mMsgHandler, the
 * handler given to setHandler. After discovery, displayGattServices records the write
 * characteristic on the device's entry, and the doorwayCommand methods build a frame with
 * SmartDoorCtrl, split it into pieces of at most 19 bytes and write each one through sendData.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;

public class SYWBle implements Runnable {
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    /**
     * Compared with the first 8 characters of each service UUID string in displayGattServices;
     * services whose UUID does not start with this prefix are skipped.
     */
    private static final String Service_HeartRate_UUID = "0000180d";
    private static final String Characteristic_HeartRateControlPoint_UUID = "00002a39";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static SYWBle singleton = null;
    /**
     * Checked by the tick thread after each one-second sleep; once it is true the thread ends
     * within about a second.
     */
    public static boolean isExit = false;

    /**
     * Internal message codes that myHandle passes to messageProcess.
     */
    public static final int MSG_SCAN_ENABLE = 0x00;
    public static final int MSG_SCAN_DISABLE = 0x01;
    public static final int MSG_CONNECT = 0x02;
    public static final int MSG_DISCONNECT = 0x03;
    public static final int MSG_SCAN_RESULT = 0x04;
    public static final int MSG_SCAN_RESULT_NEW = 0x05;
    public static final int MSG_RESCAN = 0x06;

    /**
     * ON_MSG_REMOVE and ON_MSG_DISCOVER_SERVICE have cases in messageProcess; ON_MSG_DISCONNECT
     * only logs.
     */
    public static final int ON_MSG_CONNECT = 0x19;
    public static final int ON_MSG_DISCONNECT = 0x1a;
    public static final int ON_MSG_DISCOVER_SERVICE = 0x1b;
    public static final int ON_MSG_REMOVE = 0x1c;

    /**
     * Codes sent to mMsgHandler. The code here sends CONNECTED, DISCONNECT, FIND_SERVICE,
     * FIND_CTRLPOINT, FIND_DEVICE and DEVICE_DELETE; FIND_DEVICE and DEVICE_DELETE carry the
     * device name as a byte array under the key BLE_NAME.
     */
    public final static int BLE_MSG_CONNECTED = 102;
    public final static int BLE_MSG_DISCONNECT = 103;
    public final static int BLE_MSG_DATA_RECVED = 105;
    public final static int BLE_MSG_FIND_SERVICE = 104;
    public final static int BLE_MSG_FIND_CTRLPOINT = 97;
    public final static int BLE_MSG_FIND_READPOINT = 98;
    public final static int BLE_MSG_FIND_DEVICE = 96;

    public final static int BLE_MSG_DEVICE_DELETE = 95;

    public final static int BLE_MSG_SETPWDOK = 106;
    public final static int BLE_MSG_GETPWDOK = 107;
    public final static int BLE_MSG_SMARTDOOR_DATA = 108;

    //密码错误
    public final static int BLE_MSG_PWDERR = 109;

    public final static int BLE_MSG_RELOAD = 112;

    public final static int BLE_MSG_NEED_SETPWD = 136;
    /**
     * Static, so each getInstance call replaces it, even when the instance already exists.
     */
    private static Context mCtx = null;
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructed this object; scan results and discovery events are funnelled through it, so
     * mLeDevices is changed on that one thread.
     */
    public Handler myHandle = null;
    /**
     * Stays null until setHandler is called; most notices are skipped while it is null.
     */
    private Handler mMsgHandler = null;
    /**
     * One entry per device accepted through MSG_SCAN_RESULT_NEW, holding its write characteristic
     * and tick countdown; connect, getAddress and removeDevice search it by name.
     */
    public ArrayList<BluetoothDeviceArray> mLeDevices = null;
    /**
     * Set by connect and cleared by disconnect and by the disconnect callback; sendData writes to
     * this entry's characteristic.
     */
    public BluetoothDeviceArray connectBluetoothDevice = null;
    public BluetoothManager mBluetoothManager = null;
    public BluetoothLeScanner bluetoothLeScanner = null;
    public BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Queue of GATT objects reported by service discovery, drained in order by the
     * ON_MSG_DISCOVER_SERVICE case.
     */
    private ArrayList<BluetoothGatt> arrayListGatt = null;
    /**
     * Every distinct device that addDevice has accepted; the index of a newly added device is what
     * MSG_SCAN_RESULT_NEW carries in arg1.
     */
    private ArrayList<BluetoothDevice> arrayListDevice = null;


    /**
     * Tick count given on each sighting. With one tick per second, a device set to 9 and not seen
     * again reaches 4 after 5 seconds (a rescan is requested) and 0 after 9 seconds (DEVICE_DELETE
     * is sent).
     */
    private static final int BLE_ACTIVES = 9;
    final String TAG = "SYWBLE";

    /**
     * Gets the adapter, asks for Bluetooth to be turned on, sets up BluetoothLeClass with this
     * class's listeners, then creates myHandle and starts the tick thread. If there is no adapter
     * or initialize fails it returns early, leaving myHandle null and starting no tick thread.
     */
    public SYWBle(Context _ctx) {
        mCtx = _ctx;
        arrayListGatt = new ArrayList<BluetoothGatt>();
        arrayListDevice = new ArrayList<BluetoothDevice>();
        mHandler = new Handler();
        mLeDevices = new ArrayList<BluetoothDeviceArray>();
        mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        // enable() only requests the change and returns at once; the adapter may still be turning
        // on when the later calls run.
        mBluetoothAdapter.enable();
        mBLE = new BluetoothLeClass(mCtx);
        if (!mBLE.initialize())
            return;
        else {
            mBluetoothAdapter.cancelDiscovery();
            // These listeners bring connect, service discovery, data and disconnect events from
            // BluetoothLeClass back into this class.
            mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
            mBLE.setOnDataAvailableListener(mOnDataAvailable);
            mBLE.setOnDisconnectListener(mOnServiceDisconnect);
            mBLE.setOnConnectListener(mOnServiceConnect);
        }

        myHandle = new Handler() {
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Ages the scanned devices once per second while scanning
        Thread ts = new Thread() {
            public void run() {
                while (isExit == false) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // Ticks only count down while a scan is running, so stopping the scan
                        // freezes every entry at its current value.
                        if (scanenable == true) {
                            for (int i = 0; i < mLeDevices.size(); i++) {
                                BluetoothDeviceArray entry = mLeDevices.get(i);
                                // Entries already at 0 are passed over, so DEVICE_DELETE goes out
                                // once per expiry; a later sighting resets the entry to 9 through
                                // MSG_SCAN_RESULT.
                                if (entry.activeTicks > 0) {
                                    entry.activeTicks--;

                                    // Fires once per entry on the way down from 9, five seconds
                                    // after its last sighting, restarting the scan through
                                    // MSG_RESCAN.
                                    if (entry.activeTicks == 4) {
                                        myHandle.sendEmptyMessage(MSG_RESCAN);
                                    } else {
                                        if (entry.activeTicks == 0) {
                                            {
                                                // Array length comes from the name's character
                                                // count, so a 16-character ASCII name gives a
                                                // 16-byte array.
                                                byte[] nameBytes = new byte[entry.device.getName().length()];
                                                System.arraycopy(entry.device.getName().getBytes(), 0, nameBytes, 0, nameBytes.length);
                                                Message msg = Message.obtain();
                                                Bundle data = new Bundle();
                                                data.putByteArray("BLE_NAME", nameBytes);
                                                msg.setData(data);
                                                msg.what = BLE_MSG_DEVICE_DELETE;
                                                mMsgHandler.sendMessage(msg);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ee) {
                    }
                }
            }
        };
        ts.start();

    }

    /**
     * Until this is called, connection, discovery, device and data notices are not delivered.
     */
    public void setHandler(Handler _h) {
        mMsgHandler = _h;
    }

    /**
     * Creates the instance on the first call and returns it afterwards. The first call must come
     * from a thread with a Looper, because the constructor creates Handlers with the no-argument
     * constructor.
     */
    public static SYWBle getInstance(Context _ctx) {
        synchronized (_ctx) {
            if (singleton == null) {
                singleton = new SYWBle(_ctx);
            }
            mCtx = _ctx;
            return singleton;
        }
    }

    /**
     * Runs on myHandle's thread; every change to mLeDevices made through scanning happens here.
     */
    private void messageProcess(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case MSG_SCAN_ENABLE: {
                this.__scanEnable(true);
                break;
            }
            case MSG_SCAN_DISABLE: {
                this.__scanEnable(false);
                break;
            }
            // Empties all three lists and then asks for a scan; if a scan is already running, the
            // start does nothing because of the scanenable check, and every device seen afterwards
            // is treated as new.
            case ON_MSG_REMOVE: {
                Log.e("ON_MSG_REMOVE", "ON_MSG_REMOVE");
                try {
                    arrayListGatt.clear();
                } catch (Exception ee) {
                }
                try {
                    arrayListDevice.clear();
                } catch (Exception ee) {
                }
                try {
                    mLeDevices.clear();
                } catch (Exception ee) {
                }

                scanEnable(true);
                break;
            }
            case ON_MSG_DISCONNECT: {
                Log.e("TAG", "ON_MSG_DISCONNECT ");

                break;
            }
            // Drains the discovery queue. For each queued GATT object it sends FIND_SERVICE, waits
            // 200 ms on this handler's thread, then configures the services. With no mMsgHandler,
            // queued objects are dropped without being configured. If more discovery messages
            // arrive later, they find the queue empty and stop at once.
            case ON_MSG_DISCOVER_SERVICE: {
                while (true) {
                    if (arrayListGatt.size() > 0) {
                        if (mMsgHandler != null)
                            mMsgHandler.sendEmptyMessage(SYWBle.BLE_MSG_FIND_SERVICE);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mMsgHandler != null) {
                            synchronized (this) {
                                if (arrayListGatt.size() > 0) {
                                    // The service list comes from mBLE while the GATT object used
                                    // for descriptor writes comes from the queue.
                                    displayGattServices(mBLE.getSupportedGattServices(), arrayListGatt.get(0));
                                    arrayListGatt.remove(0);
                                }
                            }
                        } else {
                            synchronized (this) {
                                arrayListGatt.remove(0);
                            }
                        }
                    } else
                        break;
                }
                break;
            }
            // arg1 is the index addDevice gave the device in arrayListDevice. The size check skips
            // the message if the list has since been cleared or shrunk.
            case MSG_SCAN_RESULT_NEW: {
                try {
                    if (arrayListDevice.size() >= 1 &&
                            msg.arg1 < arrayListDevice.size()) {
                        BluetoothDevice d = arrayListDevice.get(msg.arg1);
                        BluetoothDeviceArray entry = new BluetoothDeviceArray();
                        entry.device = d;
                        entry.characteristic = null;
                        // The entry is added and given its ticks before the name is read, so a
                        // device whose name read throws is still tracked and only its FIND_DEVICE
                        // notice is lost.
                        mLeDevices.add(entry);
                        entry.activeTicks = BLE_ACTIVES;
                        if (mMsgHandler != null) {
                            {
                                byte[] nameBytes = new byte[entry.device.getName().length()];
                                System.arraycopy(entry.device.getName().getBytes(), 0, nameBytes, 0, nameBytes.length);
                                Message msg1 = Message.obtain();
                                Bundle data1 = new Bundle();
                                data1.putByteArray("BLE_NAME", nameBytes);
                                msg1.setData(data1);
                                msg1.what = BLE_MSG_FIND_DEVICE;
                                mMsgHandler.sendMessage(msg1);
                            }
                        }
                    }
                } catch (Exception ee) {
                }
                break;
            }
            // Handles a repeat sighting. It finds the entry by exact name and sends FIND_DEVICE
            // only if its ticks had reached 0, then resets them to 9. For example, a device unseen
            // for 9 seconds got DEVICE_DELETE; its next sighting sends FIND_DEVICE again.
            case MSG_SCAN_RESULT: {
                if (data != null) {
                    String name = data.getString("BLE_NAME");
                    if (name != null) {
                        for (int i = 0; i < mLeDevices.size(); i++) {
                            if (mLeDevices.get(i).device == null)
                                continue;
                            if (mLeDevices.get(i).device.getName().equals(name)) {
                                if (mMsgHandler != null) {
                                    if (mLeDevices.get(i).activeTicks < 1) {
                                        byte[] nameBytes = new byte[name.length()];
                                        System.arraycopy(name.getBytes(), 0, nameBytes, 0, nameBytes.length);
                                        Message msg1 = Message.obtain();
                                        Bundle data1 = new Bundle();
                                        data1.putByteArray("BLE_NAME", nameBytes);
                                        msg1.setData(data1);
                                        msg1.what = BLE_MSG_FIND_DEVICE;
                                        mMsgHandler.sendMessage(msg1);
                                    }
                                }
                                mLeDevices.get(i).activeTicks = BLE_ACTIVES;
                                break;
                            }
                        }
                        for (int i = 0; i < mLeDevices.size(); i++) {
                            if (mLeDevices.get(i).device.getName().substring(0, 16).equals(name.substring(0, 16))) {
                                break;
                            }
                        }

                    }
                }
                break;
            }
            // Has effect only while scanning; the stop runs before the start on the scan thread.
            case MSG_RESCAN: {
                if (this.scanenable) {
                    this.__scanEnable(false);
                    this.__scanEnable(true);
                }
                break;
            }
        }
    }

    /**
     * Stores the characteristic on the first entry whose device equals d; BluetoothDevice equality
     * compares addresses. Nothing changes if no entry matches.
     */
    public void setWritePoint(BluetoothDevice d, BluetoothGattCharacteristic chara, boolean isReadPoint) {
        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.equals(d)) {
                mLeDevices.get(i).characteristic = chara;
                break;
            }
        }
    }

    /**
     * Removes the first entry with exactly this name, and its device from arrayListDevice, so the
     * next sighting goes through the new-device path and creates a fresh entry with FIND_DEVICE.
     */
    public void removeDevice(String name) {
        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.getName().equals(name)) {
                if (arrayListDevice.size() > 0) {
                    if (arrayListDevice.contains(mLeDevices.get(i).device)) {
                        arrayListDevice.remove(mLeDevices.get(i).device);
                    }
                }
                mLeDevices.remove(i);

                break;
            }
        }

    }

    /**
     * Runs on the scan callback thread and only posts messages, leaving changes to mLeDevices to
     * myHandle's thread. A device not yet in arrayListDevice is appended and announced with
     * MSG_SCAN_RESULT_NEW; a known one sends MSG_SCAN_RESULT with its name.
     */
    public void addDevice(BluetoothDevice device) // 增加设备
    {
        if (device == null)
            return;
        String name = device.getName().toString();
        if (name == null)
            return;
        // Only 16- or 17-character names pass; for example, a 15-character name is already dropped
        // by the scan callback and an 18-character one is dropped here.
        if (name.length() != 16 && name.length() != 17)
            return;
        if (arrayListDevice.contains(device) == false) {
            arrayListDevice.add(device);
            Message msg = Message.obtain();
            msg.what = SYWBle.MSG_SCAN_RESULT_NEW;
            // The device was just appended, so its index is size minus one.
            msg.arg1 = arrayListDevice.size() - 1;
            myHandle.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("BLE_NAME", name);
            msg.setData(data);
            msg.what = SYWBle.MSG_SCAN_RESULT;
            myHandle.sendMessage(msg);
        }
    }

    /**
     * True between startLeScan and stopLeScan on the scan thread; also read by the tick thread and
     * by the MSG_RESCAN case.
     */
    private boolean scanenable = false;
    private boolean process = false;
    private boolean callback_run = false;

    /**
     * Posts the request to myHandle, so it passes through messageProcess before reaching the scan
     * thread in order.
     */
    public void scanEnable(boolean enable) {
        if (enable == true) {
            myHandle.sendEmptyMessage(SYWBle.MSG_SCAN_ENABLE);
        } else {
            myHandle.sendEmptyMessage(SYWBle.MSG_SCAN_DISABLE);
        }
    }

    /** Starts and stops run on this one thread, in the order they were asked for. */
    private final ExecutorService scanThread = Executors.newSingleThreadExecutor();

    /**
     * Runs on the scan thread. The scanenable check makes repeated starts or stops do nothing.
     */
    private void __scanEnable(final boolean enable) {
        scanThread.execute(new Runnable() {
            public void run() {
                synchronized (this) {
                    if (enable) {
                        if (scanenable == false) {
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                            scanenable = true;
                        }
                    } else {
                        if (scanenable == true) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            scanenable = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Calls mBLE.disconnect only when connect has chosen an entry; returns true in every case.
     */
    public boolean disconnect() {
        if( connectBluetoothDevice != null )
        {
            mBLE.disconnect();
            connectBluetoothDevice = null;
        }
        return true;
    }

    /**
     * Returns the address of the first entry whose name matches exactly, or null when the name is
     * null, nothing matches or the list is missing.
     */
    public String getAddress(final String name) {
        if (name == null)
            return null;

        if (mLeDevices == null)
            return null;

        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.getName() != null)
                if (mLeDevices.get(i).device.getName().toString().equals(name)) {
                    String address = mLeDevices.get(i).device.getAddress().toString();
                    return address;
                }
        }
        return null;
    }

    /**
     * Drops any current connection first, then compares only the first 16 characters, so a request
     * "ABCDEFGHIJKLMNOP" matches an advertised "ABCDEFGHIJKLMNOP1". Entries come only from 16- or
     * 17-character names, so substring(0, 16) is in range. The first match's mBLE.connect result
     * is returned.
     */
    public boolean connect(final String name) {
        disconnect();

        if (name == null)
            return false;

        if (mLeDevices == null)
            return false;

        if (name.length() < 16)
            return false;

        String realName = name.substring(0, 16);

        for (int i = 0; i < mLeDevices.size(); i++) {
            if (mLeDevices.get(i).device.getName() != null)
                if (mLeDevices.get(i).device.getName().toString().substring(0, 16).equals(realName)) {
                    try{
                        // Set before connecting, so it stays set even when mBLE.connect returns
                        // false or throws; after an exception the loop goes on to the next entry.
                        connectBluetoothDevice = mLeDevices.get(i);
                        return mBLE.connect(mLeDevices.get(i).device.getAddress().toString());

                    }catch(Exception ee )
                    {

                    }
                }
        }
        return false;
    }

    private BluetoothLeClass mBLE;
    private Handler mHandler;
    /**
     * Passes devices with names of 16 or more characters to addDevice; a device with no name
     * throws on length() and is ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            try {
                if (device.getName().length() > 15)
                    addDevice(device);
            } catch (Exception ee) {
            }
        }
    };
    private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {
        @Override
        public void onConnect(BluetoothGatt gatt) {
            if (mMsgHandler != null)
                mMsgHandler.sendEmptyMessage(BLE_MSG_CONNECTED);
        }
    };

    /**
     * Notifies the caller, clears the connected entry and closes mBLE, so a new connection has to
     * go through connect again.
     */
    private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            Log.e("BLE", "OnDisconnectListener");

            if (mMsgHandler != null)
                mMsgHandler.sendEmptyMessage(BLE_MSG_DISCONNECT);

            connectBluetoothDevice = null;
            mBLE.close();
        }
    };

    /**
     * Queues the GATT object and posts a message so the services are configured on myHandle's
     * thread, not on the callback thread.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            if (gatt != null) {
                synchronized (this) {
                    arrayListGatt.add(gatt);
                }
                myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
            }
        }
    };

    /**
     * Read results and notified values are both handed, at full length, to
     * SmartDoorCtrl.bleRecvPacket together with mMsgHandler; nothing is passed on while
     * mMsgHandler is null.
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            if (mMsgHandler != null)
                SmartDoorCtrl.bleRecvPacket(data, data.length, mMsgHandler);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Counts failed writes up to a limit of 5 and resets on success; only while
            // mMsgHandler is set.
            if (mMsgHandler != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (resendCnt < 5)
                        resendCnt++;
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    resendCnt = 0;
                }
            }
        }

        @Override
        public void onCharacteristicRecved(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            if (mMsgHandler != null)
                SmartDoorCtrl.bleRecvPacket(data, data.length, mMsgHandler);
        }
    };

    /**
     * For the matching service, turns on notifications for each notifying characteristic and marks
     * the characteristic with the fixed UUID prefix as the connected device's write point.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices,
                                     BluetoothGatt gatt) {
        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();
            if (uuid.substring(0, 8).equals(Service_HeartRate_UUID) == false)
                continue;
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                int property = gattCharacteristic.getProperties();
                // Notifications are enabled locally and ENABLE_NOTIFICATION_VALUE is written to
                // every descriptor of the characteristic.
                if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0) {
                    mBLE.setCharacteristicNotification(
                            gattCharacteristic, true);
                    List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
                    if (descriptorList != null && descriptorList.size() > 0) {
                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
                if ((property & BluetoothGattCharacteristic.PROPERTY_READ)>0)
                    Log.e(TAG, "PROPERTY_READ:" + gattCharacteristic.getUuid().toString());
                // This characteristic becomes the write point: writes go without response, it is
                // stored on the device's entry, and FIND_CTRLPOINT is sent 50 ms later.
                if (gattCharacteristic.getUuid().toString().substring(0, 8).equals("00002a3a")) {
                    Log.e(TAG, "WRITE_TYPE_NO_RESPONSE:" + gattCharacteristic.getUuid().toString());
                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    setWritePoint(gatt.getDevice(), gattCharacteristic, false);
                    if (this.mMsgHandler != null) {
                        mMsgHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMsgHandler != null)
                                    mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_CTRLPOINT);
                            }
                        }, 50);
                    }
                }
            }
        }
    }

    private boolean enableNotification(boolean enable,
                                       BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null)
            return false;
        if (!gatt.setCharacteristicNotification(characteristic, enable))
            return false;
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(characteristic.getUuid());
        if (clientConfig == null)
            return false;
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }

    private int resendCnt = 0;

    private int resendData(byte[] c) {
        return this.sendData(c);
    }

    /**
     * Synchronized on this instance, so writes from different threads run one after another. It
     * tries writeCharacteristic up to 10 times, 100 ms apart: if attempts 0 to 8 fail, the failure
     * at attempt 9 returns -1 after about a second. After a successful write it waits 40 ms to
     * space writes apart. It returns 0, which equals GATT_SUCCESS, the value callers compare
     * against.
     */
    private int sendData(byte[] c) {
        synchronized (this) {
            resendCnt = 0;

            if (connectBluetoothDevice == null) {
                Log.e("TAG", "connectBluetoothDevice == null");
                return -1;
            }
            if (connectBluetoothDevice.characteristic == null) {
                Log.e("TAG", "connectBluetoothDevice.characteristic == null");
                return -1;
            }
            connectBluetoothDevice.characteristic.setValue(c);
            for (int i = 0; i < 10; i++) {
                boolean isOK = mBLE.writeCharacteristic(connectBluetoothDevice.characteristic);
                if (isOK)
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i > 8) {
                    return -1;
                }
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }


    /**
     * Builds the body as raw ssid bytes followed by three length-prefixed fields, with each length
     * stored as one byte. Example: ssid 4, ssidPwd 8, usrName 5 and usrPwd 6 bytes give 4+8+5+6+3
     * = 26 bytes, with length bytes at indexes 4, 13 and 19.
     */
    public int doorwayCommandSetPwdSSIDPWD(byte[] ssid, byte[] ssidPwd, byte[] usrName, byte[] usrPwd) {


        byte[] slice = new byte[192];
        byte[] pdu_body = new byte[ssid.length + ssidPwd.length + usrName.length + usrPwd.length + 3];

        System.arraycopy(ssid, 0, pdu_body, 0, ssid.length);
        int pdupos = 0 + ssid.length;
        pdu_body[pdupos] = (byte) ssidPwd.length;
        System.arraycopy(ssidPwd, 0, pdu_body, pdupos + 1, ssidPwd.length);
        pdupos = pdupos + 1 + ssidPwd.length;
        pdu_body[pdupos] = (byte) usrName.length;
        System.arraycopy(usrName, 0, pdu_body, pdupos + 1, usrName.length);
        pdupos = pdupos + 1 + usrName.length;
        pdu_body[pdupos] = (byte) usrPwd.length;
        System.arraycopy(usrPwd, 0, pdu_body, pdupos + 1, usrPwd.length);

        // Fills the 192-byte slice with the framed command and returns its length in bytes.
        int ret = SmartDoorCtrl.bleMakeSetPwdCommandEx(slice, pdu_body);
        int pos = 0;
        int sendVal;

        // Send the command in chunks of at most 19 bytes
        while (ret > 0) {
            // Example: a 45-byte frame goes out as pieces of 19, 19 and 7 bytes taken from
            // positions 0, 19 and 38.
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            // The first argument is true only for the piece starting at position 0.
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            // Stops at the first piece that fails, so the rest of the frame is never sent.
            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;
        }
        return 0;
    }
    /**
     * Same framing as the four-field form without usrPwd: raw ssid bytes, then length-prefixed
     * ssidPwd and usrName, so the body is the three lengths plus 2.
     */
    public int doorwayCommandSetPwdSSIDPWD(byte[] ssid, byte[] ssidPwd, byte[] usrName) {


        byte[] slice = new byte[192];
        byte[] pdu_body = new byte[ssid.length + ssidPwd.length + usrName.length + 2];

        System.arraycopy(ssid, 0, pdu_body, 0, ssid.length);
        int pdupos = 0 + ssid.length;
        pdu_body[pdupos] = (byte) ssidPwd.length;
        System.arraycopy(ssidPwd, 0, pdu_body, pdupos + 1, ssidPwd.length);
        pdupos = pdupos + 1 + ssidPwd.length;
        pdu_body[pdupos] = (byte) usrName.length;
        System.arraycopy(usrName, 0, pdu_body, pdupos + 1, usrName.length);

        int ret = SmartDoorCtrl.bleMakeSetPwdCommandEx(slice, pdu_body);
        int pos = 0;
        int sendVal;

        while (ret > 0) {
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;
        }
        return 0;
    }
    /**
     * The frame from bleMakeSetPwdCommand goes into a 64-byte buffer and is sent in pieces of at
     * most 19 bytes, stopping at the first failed write.
     */
    public int doorwayCommandSetPwd(byte[] pwd) {

        byte[] slice = new byte[64];
        int ret = SmartDoorCtrl.bleMakeSetPwdCommand(slice, pwd);
        int pos = 0;
        int sendVal;


        while (ret > 0) {
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;

        }
        return 0;
    }

    /**
     * Copies the read-status frame into a 64-byte buffer before splitting it, so a frame longer
     * than 64 bytes would make arraycopy throw.
     */
    public int doorwayCommandGetStatus() {

        byte[] slice = new byte[64];
        byte[] packetTemp = SmartDoorCtrl.bleMakeReadDoorStatus();
        int ret = packetTemp.length;
        System.arraycopy(packetTemp, 0, slice, 0, packetTemp.length);

        int pos = 0;
        int sendVal;

        while (ret > 0) {
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;

        }
        return 0;
    }

    /**
     * Frames the key request into a 64-byte buffer and sends it in pieces of at most 19 bytes;
     * returns -1 at the first failed write.
     */
    public int doorwayGetkeyCommand() {
        byte[] slice = new byte[64];
        int ret = SmartDoorCtrl.bleMakeCommandRequestKey(slice);
        int pos = 0;
        int sendVal;

        while (ret > 0) {
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;

        }
        return 0;
    }

    /**
     * Frames cmd with bleMakeSecureCommand and sends it in pieces of at most 19 bytes; returns 0
     * once every piece is written, -1 otherwise.
     */
    public int doorwayCommand(byte cmd) {
        byte[] slice = new byte[64];
        int ret = SmartDoorCtrl.bleMakeSecureCommand(slice, cmd);
        int pos = 0;
        int sendVal;

        while (ret > 0) {
            sendVal = ret > 19 ? 19 : ret;
            ret -= sendVal;
            byte[] segSlice = new byte[sendVal];
            System.arraycopy(slice, pos, segSlice, 0, sendVal);
            byte[] toBle = SmartDoorCtrl.bleMakePacket(pos == 0, segSlice, segSlice.length);

            if (sendData(toBle) != BluetoothGatt.GATT_SUCCESS) {
                return -1;
            }
            pos += 19;

        }
        return 0;
    }

    @Override
    public void run() {

    }

    /**
     * One tracked device: the device itself, the write characteristic set by setWritePoint (null
     * until discovery finds it) and the tick countdown used to tell whether it is still in range.
     */
    public class BluetoothDeviceArray {
        public BluetoothDevice device;
        public BluetoothGattCharacteristic characteristic;
        public int activeTicks;
    }
}
