package ch.hevs.biovotion.vsm.parameters;

/**
 * Stand-in for the wearable vendor's SDK: one device parameter, its id and value bytes.
 */
public class Parameter {

    private final int id;
    private final byte[] value;

    private Parameter(int id, byte[] value) {
        this.id = id;
        this.value = value;
    }

    public static Parameter fromBytes(int id, byte[] value) {
        return new Parameter(id, value);
    }

    public int id() {
        return id;
    }

    public byte[] value() {
        return value;
    }
}
