/*
 * Manages Bluetooth LE links to up to DEVICE_MAX peripherals that expose one service with a notify
 * characteristic and a write characteristic. connect() issues a GATT request. When a device
 * connects, the callback gives it the next slot number from mCount, stores its gatt and zeroed
 * axis values, and starts service discovery. After discovery, startWBProtocol caches the write
 * characteristic and enables notifications. Each notification is decoded into three signed axis
 * values for that slot, which the handler reads back through the getters. State changes reach the
 * handler as MESSAGE_STATE_CHANGE messages, and mConnectionState is one field shared by all
 * devices.
 */
package com.taldaza.atwizard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.UUID;

public class BLEService {
    private final static String TAG = BLEService.class.getSimpleName();

    /**
     * connect() checks this against deviceIndex.size(), which only counts devices whose connected
     * callback has fired, so requests still pending are not counted.
     */
    public static final int DEVICE_MAX = 3;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Sent without a slot index, so the receiver cannot tell which device changed.
     */
    public static final int STATE_NEW_VALUE = 3;

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Next slot to hand out. It is incremented on every connection and never lowered here, so a
     * device that reconnects gets a new slot, not its old one.
     */
    private int mCount;
    /**
     * Holds the last transition reported by any device, not a per-device state.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private final Handler mHandler;
    private final Context mContext;

    private BluetoothManager mBLEManager;
    private BluetoothAdapter mBLEAdapter;

    public String mAddress;

    /**
     * Keyed by device address, filled in startWBProtocol and read by write().
     */
    private Hashtable<String, BluetoothGattCharacteristic> mWriteCharacteristics = new Hashtable<String, BluetoothGattCharacteristic>();
    /**
     * Maps slot index to the gatt of the device that connected into that slot.
     */
    private Hashtable<Integer, BluetoothGatt> mBLEGatt;

    private UUID mServiceUUID = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    private UUID mNotifyUUID = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
    private UUID mWriteUUID = UUID.fromString("713D0004-503E-4C75-BA94-3148F18D941E");

    /**
     * Latest reading per slot. The three maps are zeroed together on connect and updated together
     * on each notification.
     */
    private Hashtable<Integer, Integer> mAxValues = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> mAyValues = new Hashtable<Integer, Integer>();
    private Hashtable<Integer, Integer> mAzValues = new Hashtable<Integer, Integer>();

    /**
     * Maps address to slot. Entries are removed on disconnect.
     */
    private Hashtable<String, Integer> deviceIndex = new Hashtable<String,Integer>();

    /**
     * initialize() and every notifyState call dereference the context or handler, so an instance
     * built this way must not reach them.
     */
    public BLEService() {
        this.mHandler = null;
        this.mContext = null;
        mBLEGatt = new Hashtable<>();
    }

    public BLEService(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
        mBLEGatt = new Hashtable<>();
    }

    private synchronized void notifyState(int state){
        // arg1 carries the state and arg2 is -1, meaning no slot.
        mHandler.obtainMessage(C.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }
    private synchronized void notifyState(int state, int index){
        // arg1 is the state and arg2 the slot index; the boxed -1 goes in the message's obj field.
        mHandler.obtainMessage(C.MESSAGE_STATE_CHANGE, state, index, -1).sendToTarget();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address;
            Log.i(TAG, String.format("New connection state is %d", newState));
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG, String.format("Device %s: connected", gatt.getDevice().getAddress()));
                    // Slots follow connection order: the first device gets 0, the second 1,
                    // leaving mCount at 2.
                    deviceIndex.put(gatt.getDevice().getAddress(),mCount);
                    mBLEGatt.put(mCount, gatt);
                    mAxValues.put(mCount, 0);
                    mAyValues.put(mCount, 0);
                    mAzValues.put(mCount, 0);
                    // The maps must be filled before this call, because startWBProtocol finds the
                    // gatt through deviceIndex and mBLEGatt.
                    mBLEGatt.get(mCount).discoverServices();
                    mConnectionState = STATE_CONNECTED;
                    notifyState(mConnectionState,mCount);
                    // Incremented only after the message is sent, so the message carries this
                    // device's slot.
                    mCount++;
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i(TAG, String.format("Device %s: connecting", gatt.getDevice().getAddress()));
                    mConnectionState = STATE_CONNECTING;
                    notifyState(mConnectionState, deviceIndex.get(gatt.getDevice().getAddress()));
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                // A disconnecting device is handled exactly like a disconnected one.
                case BluetoothGatt.STATE_DISCONNECTING:
                    address = gatt.getDevice().getAddress();
                    Log.i(TAG, String.format("Device %s disconnected", address));
                    mConnectionState = STATE_DISCONNECTED;
                    // The closed gatt stays in mBLEGatt under its slot; only the address mapping
                    // is dropped.
                    gatt.close();
                    // Must come before remove(), since it looks up the index by address. A
                    // connection that failed before connecting has no index and no column.
                    if (deviceIndex.get(address) != null)
                        notifyState(mConnectionState, deviceIndex.get(address));
                    deviceIndex.remove(address);
                    break;
                default:
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            switch (status) {
                // Only a successful discovery sets up the protocol; any other status leaves the
                // device connected without notifications.
                case BluetoothGatt.GATT_SUCCESS:
                    try {
                        startWBProtocol(gatt);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The buffer is 12 bytes and at most 12 are copied. Bytes that are not sent stay zero,
            // so a 4-byte value 10 00 F0 FF gives x=16, y=-16, z=0.
            ByteBuffer receiveBuffer = ByteBuffer.allocate(12);
            Log.d(TAG, "characteristic update");
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (value != null) {
                receiveBuffer.put(value, 0, Math.min(value.length, receiveBuffer.capacity()));
            }
            // Absolute getShort reads ignore the buffer position, so setting the order after the
            // put still applies.
            receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
            if (uuid.equals(mNotifyUUID)) {
                mAxValues.put(deviceIndex.get(gatt.getDevice().getAddress()), (int)(receiveBuffer.getShort(0)));
                mAyValues.put(deviceIndex.get(gatt.getDevice().getAddress()), (int)(receiveBuffer.getShort(2)));
                mAzValues.put(deviceIndex.get(gatt.getDevice().getAddress()), (int)(receiveBuffer.getShort(4)));
                // Sent once per notification from any device, so the handler must re-read the
                // slots it shows.
                notifyState(STATE_NEW_VALUE);
            }
        }
    };

    public synchronized boolean initialize(){
        // The manager is cached across calls. The adapter and its address are fetched again on
        // every call.
        if(mBLEManager == null) {
            mBLEManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if(mBLEManager ==  null)
                return false;
        }
        mBLEAdapter = mBLEManager.getAdapter();
        if(mBLEAdapter ==  null)
            return false;

        mAddress = mBLEAdapter.getAddress();
        return true;
    }

    /**
     * Returns the address once the request is issued, not once connected. Returns null when
     * DEVICE_MAX devices are connected, or when the adapter or address is missing.
     */
    public synchronized String connect(String address){
        if(deviceIndex.size()>=DEVICE_MAX){
            return null;
        }
        if (mBLEAdapter == null || address == null) {
            return null;
        }
        final BluetoothDevice device = mBLEAdapter.getRemoteDevice(address);
        if (device == null) {
            return null;
        }
        // autoConnect is false, so this is a direct connection attempt, not a background wait for
        // the device.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
        Log.i(TAG, String.format("Device %s: connection request", address));
        // Clears the cached service table right after the request, so the discovery that follows
        // sees current services.
        refreshDeviceCache(gatt);
        return address;
    }

    /**
     * index is the slot number from a state-change message.
     */
    public synchronized void disconnect(Integer index){
        if (mBLEAdapter == null || mBLEGatt == null) {
            return;
        }
        Log.i(TAG, String.format("Device %s disconnected",index));
        // Only requests the disconnect; cleanup and the handler message come later in
        // onConnectionStateChange.
        mBLEGatt.get(index).disconnect();
    }

    private synchronized void startWBProtocol(BluetoothGatt gatt) throws InterruptedException {
        mWriteCharacteristics.put(gatt.getDevice().getAddress(),mBLEGatt.get(deviceIndex.get(gatt.getDevice().getAddress())).getService(mServiceUUID).getCharacteristic(mWriteUUID));
        BluetoothGattCharacteristic notifyCharacteristic = mBLEGatt.get(deviceIndex.get(gatt.getDevice().getAddress())).getService(mServiceUUID).getCharacteristic(mNotifyUUID);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        // The descriptor write tells the peripheral to send notifications, and
        // setCharacteristicNotification lets them reach onCharacteristicChanged locally; both
        // steps are needed.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBLEGatt.get(deviceIndex.get(gatt.getDevice().getAddress())).writeDescriptor(descriptor);
        mBLEGatt.get(deviceIndex.get(gatt.getDevice().getAddress())).setCharacteristicNotification(notifyCharacteristic,true);
    }

    // Invokes the hidden BluetoothGatt.refresh() to clear the cached services.
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    public void write(BluetoothGatt gatt, byte cmd, short len, byte[] data){
        synchronized (this) {
            // This checks the shared state, so a write is dropped whenever the last transition of
            // any device was not a connection.
            if (mConnectionState != STATE_CONNECTED)
                return;
            // The frame is the command byte followed by len bytes of data. Unused data bytes stay
            // zero, so len=3 with data {1,2} sends [cmd,1,2,0]. Data longer than len throws
            // BufferOverflowException.
            ByteBuffer sendBuffer = ByteBuffer.allocate(len + 1);
            sendBuffer.put(cmd);
            if(data!=null) {
                sendBuffer.put(data, 0, data.length);
            }
            mWriteCharacteristics.get(gatt.getDevice().getAddress()).setValue(sendBuffer.array());

            mBLEGatt.get(deviceIndex.get(gatt.getDevice().getAddress())).writeCharacteristic(mWriteCharacteristics.get(gatt.getDevice().getAddress()));
        }
    }

    /**
     * key is a slot index; the three getters unbox the stored value.
     */
    public int getAXvalue(Integer key){
        return mAxValues.get(key);
    }
    public int getAYvalue(Integer key){
        return mAyValues.get(key);
    }
    public int getAZvalue(Integer key){
        return mAzValues.get(key);
    }
}
