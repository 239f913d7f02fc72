package app.core.base;

/** Four strings, read through these getters. */
public abstract class AbstractQuadValue {

    public abstract String getKey();

    public abstract String getValue();

    public abstract String getScope();

    public abstract String getLabel();

}
