package ch.hevs.biovotion.vsm.parameters;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the wearable vendor's SDK and the wearable's parameter table. A read of a stored id
 * answers with it and an unknown id with a read error; a write stores the value. Answers reach the
 * listeners through the main looper; a listener removed by an earlier one hears no more.
 */
public class ParameterController {

    /** Parameter 0: four little-endian shorts, the second the stream version. */
    public static final byte[] DEVICE_INFO = {1, 0, 5, 0, 0, 0, 0, 0};

    private final Map<Integer, byte[]> table = new HashMap<>();
    private final List<ParameterListener> listeners = new ArrayList<>();

    public ParameterController() {
        table.put(0, DEVICE_INFO);
    }

    public void addListener(ParameterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ParameterListener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public boolean readRequest(int id) {
        post(() -> {
            byte[] value = table.get(id);
            for (ParameterListener listener : new ArrayList<>(listeners)) {
                if (!listeners.contains(listener)) continue;
                if (value == null) listener.onParameterReadError(this, id);
                else listener.onParameterRead(this, Parameter.fromBytes(id, value));
            }
        });
        return true;
    }

    public boolean writeRequest(Parameter parameter) {
        table.put(parameter.id(), parameter.value());
        post(() -> {
            for (ParameterListener listener : new ArrayList<>(listeners))
                if (listeners.contains(listener)) listener.onParameterWritten(this, parameter.id());
        });
        return true;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
