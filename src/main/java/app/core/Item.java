package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's items(...), described by one part of its split key. */
@Immutable
public final class Item {

    private final long value;

    public Item(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Item(" + value + ")";
    }

}
