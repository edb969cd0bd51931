package com.biovotion.android.decoder.stream;

import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;

/**
 * Stand-in for the wearable vendor's stream decoder: hears each value the decoder passes on.
 */
public interface StreamNativeListener {

    void onStreamValueDecoded(StreamValue value);
}
