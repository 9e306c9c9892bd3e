package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's UnsignedIntegerFourBytes (not served): a UPnP ui4 value, e.g. a track number.
 */
public class UnsignedIntegerFourBytes {

    private final long value;

    public UnsignedIntegerFourBytes(long value) {
        if (value < 0 || value > 0xFFFFFFFFL)
            throw new NumberFormatException("Value out of range for ui4: " + value);
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
