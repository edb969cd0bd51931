package com.biovotion.android.decoder.stream;

import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;
import ch.hevs.biovotion.vsm.stream.StreamListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wearable vendor's stream decoder. The simulated device streams values already
 * decoded, so it hands each one on to its listeners.
 */
public class StreamDecoder implements StreamListener {

    private final List<StreamNativeListener> listeners = new ArrayList<>();

    public void addStreamListener(StreamNativeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onStreamValueReceived(StreamValue streamValue) {
        for (StreamNativeListener listener : listeners)
            listener.onStreamValueDecoded(streamValue);
    }

    @Override
    public void onStreamMessageReceived(ByteBuffer message) {
    }
}
