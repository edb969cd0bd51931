package ch.hevs.biovotion.vsm.core;

import android.os.Handler;
import android.os.Looper;

import ch.hevs.biovotion.vsm.parameters.ParameterController;
import ch.hevs.biovotion.vsm.stream.StreamController;
import ch.hevs.ble.lib.core.BleService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the wearable vendor's SDK and for the wearable itself: one simulated device. Its
 * events reach the listeners through the main looper, as a BLE stack delivers them. The static
 * members and send/drop are how a try or a test plays the device; they are not the vendor's.
 */
public class VsmDevice {

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    /** GATT status of a connection attempt that found no device before its timeout. */
    public static final int STATUS_CONNECTION_TIMEOUT = 8;

    /** Wearables the simulated radio reaches: address to name. */
    public static final Map<String, String> inRange = new LinkedHashMap<>();

    private static VsmDevice shared = new VsmDevice();

    private final List<VsmDeviceListener> listeners = new ArrayList<>();
    private final StreamController streamController = new StreamController();
    private final ParameterController parameterController = new ParameterController();
    private VsmDescriptor descriptor;
    private BleService bleService;
    private State state = State.DISCONNECTED;

    public static VsmDevice sharedInstance() {
        return shared;
    }

    /** Starts over with no device in range and a fresh, unconnected shared instance. */
    public static void reset() {
        inRange.clear();
        shared = new VsmDevice();
    }

    public void setDescriptor(VsmDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public VsmDescriptor descriptor() {
        return descriptor;
    }

    public void setBleService(BleService bleService) {
        this.bleService = bleService;
    }

    public void addListener(VsmDeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(VsmDeviceListener listener) {
        listeners.remove(listener);
    }

    public StreamController streamController() {
        return streamController;
    }

    public ParameterController parameterController() {
        return parameterController;
    }

    public State state() {
        return state;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    /**
     * Called by BleService.connect. A device in range at the address connects; otherwise the
     * attempt fails once the timeout has passed.
     */
    public boolean connect(String address, int timeout) {
        state = State.CONNECTING;
        if (!inRange.containsKey(address)) {
            post(() -> {
                state = State.DISCONNECTED;
                for (VsmDeviceListener listener : new ArrayList<>(listeners))
                    listener.onVsmDeviceConnectionError(this, new VsmConnectionState(STATUS_CONNECTION_TIMEOUT));
            }, timeout);
            return true;
        }
        post(() -> {
            for (VsmDeviceListener listener : new ArrayList<>(listeners))
                listener.onVsmDeviceConnecting(this);
            state = State.CONNECTED;
            for (VsmDeviceListener listener : new ArrayList<>(listeners))
                listener.onVsmDeviceConnected(this, true);
            for (VsmDeviceListener listener : new ArrayList<>(listeners))
                listener.onVsmDeviceReady(this);
        }, 0);
        return true;
    }

    public void disconnect() {
        drop(0);
    }

    /**
     * The device drops the link for the given reason; 0 is a disconnect the app asked for. The
     * state changes when the stack reports it, with the listeners' event.
     */
    public void drop(int reason) {
        if (state == State.DISCONNECTED) return;
        post(() -> {
            state = State.DISCONNECTED;
            for (VsmDeviceListener listener : new ArrayList<>(listeners))
                listener.onVsmDeviceDisconnected(this, reason);
        }, 0);
    }

    private static void post(Runnable event, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(event, delayMillis);
    }
}
