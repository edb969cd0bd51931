package ch.hevs.biovotion.vsm.core;

/**
 * Stand-in for the wearable vendor's SDK: what a scan tells of one wearable.
 */
public class VsmDescriptor {

    private final String name;
    private final String address;

    public VsmDescriptor(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** The device list shows this text. */
    @Override
    public String toString() {
        return name + " (" + address + ")";
    }
}
