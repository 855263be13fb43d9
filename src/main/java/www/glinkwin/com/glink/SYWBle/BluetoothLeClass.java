/*
 * Wraps the Android BluetoothGatt API for a caller that sets its listeners, calls initialize to
 * fetch the system adapter, and then calls connect with a device address. The single mGattCallback
 * object receives the stack's events and passes each one to whichever of the four listener fields
 * is set at that moment. The methods that use the link (disconnect, writeCharacteristic,
 * setCharacteristicNotification, getSupportedGattServices) work on mBluetoothGatt and do nothing
 * or report failure while it is null, which is before connect or after close.
 */
package www.glinkwin.com.glink.SYWBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One GATT link at a time. Services are discovered as soon as the link is up; every GATT event is
 * handed to the listener set for it.
 */
public class BluetoothLeClass {
    private final static String TAG = "BluetoothLeClass";

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    /**
     * Null until initialize succeeds, and connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current link: connect sets it, close clears it, and every GATT method below reads it.
     */
    private BluetoothGatt mBluetoothGatt;

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /**
         * Used for notifications from the device (onCharacteristicChanged), which the platform
         * delivers with no status, so it always passes GATT_SUCCESS.
         */
        void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * Any of these may be null, and each callback checks before calling, so an event with no
     * listener set is dropped.
     */
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public BluetoothLeClass(Context c) {
        mContext = c;
    }

    /**
     * The platform calls these methods on its own thread rather than the main thread, so a
     * listener must post any UI work itself.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "connected, discovering services");
                // The listener hears of the link before discovery is even requested, so it must
                // wait for onServiceDiscover before it looks for services.
                if (mOnConnectListener != null)
                    mOnConnectListener.onConnect(gatt);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "disconnected");
                if (mOnDisconnectListener != null)
                    mOnDisconnectListener.onDisconnect(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery and a successful one with no listener set both end in the same
            // log line.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null)
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            else
                Log.w(TAG, "onServicesDiscovered: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRecved(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * The manager is cached across calls, but the adapter is fetched again on each call. Returns
     * false when the system has no Bluetooth service or adapter.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
                return false;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Closes the link so far and opens a new one to the device at address. */
    public boolean connect(final String address) {
        // initialize must have succeeded before this is called.
        if (mBluetoothAdapter == null || address == null)
            return false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
            return false;
        // The old link is released first, so at most one BluetoothGatt is open at a time.
        close();
        // With autoConnect false, a direct connection is tried now. The outcome comes later in
        // onConnectionStateChange, so true here only means the request was made.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Only asks the stack to drop the link. mBluetoothGatt is kept, onDisconnect follows through
     * the callback, and close is still needed to free the link.
     */
    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * A second call does nothing, because the field is null by then.
     */
    public void close() {
        if (mBluetoothGatt == null)
            return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * The caller must set the characteristic's value first. False means there is no link or the
     * stack refused the request. The result arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null)
            return false;
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Only turns on local delivery of notifications to onCharacteristicChanged. No descriptor is
     * written to the device here.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null)
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns an empty list rather than null when there is no link. With a link, the list holds
     * only what discovery has found so far.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return new ArrayList<BluetoothGattService>();
        return mBluetoothGatt.getServices();
    }
}
