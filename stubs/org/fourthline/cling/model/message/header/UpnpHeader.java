package org.fourthline.cling.model.message.header;

/**
 * Stand-in for Cling's UpnpHeader (not served): a typed header value, here the search target.
 */
public abstract class UpnpHeader<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") '" + getValue() + "'";
    }
}
