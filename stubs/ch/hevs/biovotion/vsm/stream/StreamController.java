package ch.hevs.biovotion.vsm.stream;

import android.os.Handler;
import android.os.Looper;

import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wearable vendor's SDK: the device's data stream. send is how a try or a test
 * plays the device streaming a value; each listener hears it through the main looper.
 */
public class StreamController {

    private final List<StreamListener> listeners = new ArrayList<>();

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamListener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void send(StreamValue value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StreamListener listener : new ArrayList<>(listeners))
                listener.onStreamValueReceived(value);
        });
    }
}
