package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's DeviceType (not served): urn:NAMESPACE:device:TYPE:VERSION.
 */
public class DeviceType {

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public String getDisplayString() {
        return getType();
    }

    /**
     * True for the same namespace and type at the given version or a later one.
     */
    public boolean implementsVersion(DeviceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type)
                && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
