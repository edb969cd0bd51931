package ch.hevs.ble.lib.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ch.hevs.biovotion.vsm.core.VsmDevice;

/**
 * Stand-in for the BLE library of the wearable's vendor: the bound service that holds the link to
 * the simulated wearable.
 */
public class BleService extends Service {

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null;
    }

    /** Starts connecting the device at the address, giving up after timeout ms. */
    public boolean connect(String address, int timeout) {
        return VsmDevice.sharedInstance().connect(address, timeout);
    }

    /** The android device of the connected wearable, or null while none is connected. */
    public BluetoothDevice getConnectedDevice() {
        VsmDevice device = VsmDevice.sharedInstance();
        return device.isConnected() ? adapter.getRemoteDevice(device.descriptor().address()) : null;
    }

    /** The simulation holds no GATT client to release. */
    public void close() {
    }
}
