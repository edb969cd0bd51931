package ch.hevs.biovotion.vsm.protocol.stream.units;

/**
 * Stand-in for the wearable vendor's SDK: the board's raw sensor unit of the stream.
 */
public class RawBoard {
    public int localTemp;
    public int barometerTemp;
    public int gsrAmplitude;
    public int gsrPhase;
    public int objectTemp;
    public int mbar;
}
