package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's elements(...), described by one part of its split key. */
@Immutable
public final class Element {

    private final long value;

    public Element(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Element(" + value + ")";
    }

}
