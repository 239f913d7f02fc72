package app.value.pair;

import app.core.base.AbstractTripleValue;

import javax.annotation.concurrent.Immutable;

@Immutable
final class TripleValue extends AbstractTripleValue {

    private final String left;
    private final String right;
    private final String extra;

    /**
     * Keeps the three strings as passed, unchecked; the package-private constructor means only
     * this package creates instances.
     */
    TripleValue(String left, String right, String extra) {
        this.left = left;
        this.right = right;
        this.extra = extra;
    }

    @Override
    public String getLeft() {
        return left;
    }

    @Override
    public String getRight() {
        return right;
    }

    @Override
    public String getExtra() {
        return extra;
    }

}
