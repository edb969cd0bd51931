package ch.hevs.ble.lib.scanner;

/**
 * Stand-in for the BLE library of the wearable's vendor: a scan for devices.
 */
public abstract class Scanner {

    public abstract void startScanning();

    public abstract void stopScanning();

    public abstract boolean isScanning();
}
