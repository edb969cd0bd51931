package ch.hevs.biovotion.vsm.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import ch.hevs.biovotion.vsm.core.VsmDescriptor;
import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.ble.lib.exceptions.BleScanException;
import ch.hevs.ble.lib.scanner.Scanner;

import java.util.Map;

/**
 * Stand-in for the wearable vendor's SDK: scans the simulated radio. Each start reports every
 * device in range once; with the adapter off the scan fails. Reports reach the listener through
 * the main looper.
 */
public class VsmScanner extends Scanner {

    private final BluetoothAdapter adapter;
    private final VsmDiscoveryListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean scanning;

    public VsmScanner(BluetoothAdapter adapter, VsmDiscoveryListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void startScanning() {
        if (!adapter.isEnabled()) {
            main.post(() -> listener.onScanError(this, new BleScanException("Bluetooth is off")));
            return;
        }
        scanning = true;
        for (Map.Entry<String, String> device : VsmDevice.inRange.entrySet()) {
            VsmDescriptor found = new VsmDescriptor(device.getValue(), device.getKey());
            main.post(() -> {
                if (scanning) listener.onVsmDeviceFound(this, found);
            });
        }
    }

    @Override
    public void stopScanning() {
        scanning = false;
        main.post(() -> listener.onScanStopped(this));
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }
}
