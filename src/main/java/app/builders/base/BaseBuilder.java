/*
 * Self-bounded builder base: B is the concrete builder type, P what build() returns.
 */
package app.builders.base;

public abstract class BaseBuilder<B extends BaseBuilder<B, P>, P> {

    public abstract P build();
}
