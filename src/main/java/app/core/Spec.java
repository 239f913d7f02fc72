package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's specs(...), described by one part of its split key. */
@Immutable
public final class Spec {

    private final long value;

    public Spec(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Spec(" + value + ")";
    }

}
