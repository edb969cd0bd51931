package ch.hevs.biovotion.vsm.stream;

import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;

import java.nio.ByteBuffer;

/**
 * Stand-in for the wearable vendor's SDK: hears what the device streams.
 */
public interface StreamListener {

    void onStreamValueReceived(StreamValue streamValue);

    void onStreamMessageReceived(ByteBuffer message);
}
