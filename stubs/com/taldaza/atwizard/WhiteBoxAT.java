/*
 * Stand-in for a WhiteBoxAT sensor, a Bluetooth LE tilt sensor (a device, not rebuilt here).
 * Over Robolectric's Bluetooth shadows, which carry the phone's BLE stack, it plays the
 * peripheral: it answers the active scan under its name, answers the GATT connection that the app
 * opens with service 713D0000 (notify characteristic 713D0003 with descriptor 2902, write
 * characteristic 713D0004), notifies the X, Y, Z readings it is given once the app has enabled
 * notifications, and can drop its link. It holds none of the app's logic.
 */
package com.taldaza.atwizard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class WhiteBoxAT {
    static final UUID SERVICE = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    static final UUID NOTIFY = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
    static final UUID WRITE = UUID.fromString("713D0004-503E-4C75-BA94-3148F18D941E");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattCharacteristic notify;
    /** The link that the app opened, null until then and after a drop. */
    public BluetoothGatt gatt;

    public WhiteBoxAT(String address) {
        this(address, "WhiteBoxAT");
    }

    public WhiteBoxAT(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Each connection that the app opens is accepted and reported, as the phone's stack would.
        shadowOf(device).setGattConnectionInterceptor(opened -> {
            gatt = opened;
            shadowOf(opened).addDiscoverableService(service);
            shadowOf(opened).allowCharacteristicNotification(notify);
            shadowOf(opened).notifyConnection(address);
        });
    }

    /** Shows itself to each scan that is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(scanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Notifies X, Y and Z as three little-endian int16, once the app has enabled notifications. */
    public void send(int x, int y, int z) {
        if (gatt == null || !Arrays.equals(notify.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] value = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) x).putShort((short) y).putShort((short) z).array();
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** Drops the link, as a sensor switched off or out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    /** The callbacks of the scans that the app is running. */
    public static java.util.Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }
}
