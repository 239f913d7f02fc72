package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's entries(...), described by one part of its split key. */
@Immutable
public final class Entry {

    private final long value;

    public Entry(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Entry(" + value + ")";
    }

}
