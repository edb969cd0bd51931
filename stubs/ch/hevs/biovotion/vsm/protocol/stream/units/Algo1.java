package ch.hevs.biovotion.vsm.protocol.stream.units;

/**
 * Stand-in for the wearable vendor's SDK: the first algorithm unit of the stream.
 */
public class Algo1 {
    public int hr;
    public int hrQuality;
    public int bloodPulseWave;
    public int bloodPerfusion;
    public int spO2;
    public int spO2Quality;
    public int activity;
    public int classActivity;
    public int classActivityQuality;
    public int steps;
}
