package ch.hevs.biovotion.vsm.protocol.stream;

/**
 * Stand-in for the wearable vendor's SDK: one decoded stream value, its unit one of the classes in
 * units, as type tells.
 */
public class StreamValue {

    public enum Type { Algo1, Algo2, RawBoard }

    public final Type type;
    public final Object unit;

    public StreamValue(Type type, Object unit) {
        this.type = type;
        this.unit = unit;
    }
}
