package ch.hevs.biovotion.vsm.core;

/**
 * Stand-in for the wearable vendor's SDK: the link events of a VsmDevice.
 */
public interface VsmDeviceListener {

    void onVsmDeviceConnecting(VsmDevice device);

    void onVsmDeviceConnected(VsmDevice device, boolean streamReady);

    void onVsmDeviceReady(VsmDevice device);

    void onVsmDeviceDisconnected(VsmDevice device, int reason);

    void onVsmDeviceConnectionError(VsmDevice device, VsmConnectionState state);
}
