/*
 * Builds a ProductA by passing this builder to its constructor.
 */
package app.builders;

import app.builders.base.BaseBuilder;

public class ProductABuilder extends BaseBuilder<ProductABuilder, ProductA> {

    @Override
    public ProductA build() {
        return new ProductA(this);
    }
}
