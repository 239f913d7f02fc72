package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's descriptors(...), described by one part of its split key. */
@Immutable
public final class Descriptor {

    private final long value;

    public Descriptor(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Descriptor(" + value + ")";
    }

}
