package app.value.pair;

import app.core.base.AbstractQuadValue;

import javax.annotation.concurrent.Immutable;

@Immutable
final class QuadValue extends AbstractQuadValue {

    private final String key;
    private final String value;

    private final String scope;
    private final String label;

    /**
     * All four fields are final and set only here, with no null checks, so each getter returns
     * exactly what was passed, null included.
     */
    QuadValue(String key, String value, String scope, String label) {
        this.key = key;
        this.value = value;

        this.scope = scope;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getScope() {
        return scope;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
