/*
 * Builds a ProductB by passing this builder to its constructor.
 */
package app.builders;

import app.builders.base.BaseBuilder;

public class ProductBBuilder extends BaseBuilder<ProductBBuilder, ProductB> {

    @Override
    public ProductB build() {
        return new ProductB(this);
    }
}
