package ch.hevs.biovotion.vsm.core;

/**
 * Stand-in for the wearable vendor's SDK: why a connection attempt failed.
 */
public class VsmConnectionState {

    private final int statusCode;

    public VsmConnectionState(int statusCode) {
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
