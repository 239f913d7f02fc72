package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's definitions(...), described by one part of its split key. */
@Immutable
public final class Definition {

    private final long value;

    public Definition(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Definition(" + value + ")";
    }

}
