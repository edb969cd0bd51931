package ch.hevs.biovotion.vsm.ble.scanner;

import ch.hevs.biovotion.vsm.core.VsmDescriptor;
import ch.hevs.ble.lib.exceptions.BleScanException;
import ch.hevs.ble.lib.scanner.Scanner;

/**
 * Stand-in for the wearable vendor's SDK: what a scan finds.
 */
public interface VsmDiscoveryListener {

    void onVsmDeviceFound(Scanner scanner, VsmDescriptor descriptor);

    void onScanStopped(Scanner scanner);

    void onScanError(Scanner scanner, BleScanException e);
}
