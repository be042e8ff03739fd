package com.norlerel.bridge;

/**
 * A value handed from the main thread to a bridge thread that polls it.
 */
public class ObjectHolder {
    private volatile Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    public boolean hasValue() {
        return this.value != null;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void clear() {
        this.value = null;
    }
}
