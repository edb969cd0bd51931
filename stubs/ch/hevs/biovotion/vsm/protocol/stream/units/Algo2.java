package ch.hevs.biovotion.vsm.protocol.stream.units;

/**
 * Stand-in for the wearable vendor's SDK: the second algorithm unit of the stream.
 */
public class Algo2 {
    public int respirationRate;
    public int respirationRateQuality;
    public int energy;
    public int energyQuality;
    public int hrv;
    public int hrvQuality;
}
