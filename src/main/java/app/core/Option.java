package app.core;

import javax.annotation.concurrent.Immutable;

/** One component of a factory's options(...): one part of its split key, and the flag passed beside the key. */
@Immutable
public final class Option {

    private final long value;
    private final boolean flag;

    public Option(long value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public long getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "Option(" + value + ", " + flag + ")";
    }

}
