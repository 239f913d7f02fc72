package app.core.base;

/** Three strings, read through these getters. */
public abstract class AbstractTripleValue {

    public abstract String getLeft();

    public abstract String getRight();

    public abstract String getExtra();

}
