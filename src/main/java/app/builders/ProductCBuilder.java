/*
 * Collects a title and subtitle through setters that return this builder, so calls can be chained,
 * then passes itself to the ProductC constructor.
 */
package app.builders;

import app.builders.base.BaseBuilder;

public class ProductCBuilder extends BaseBuilder<ProductCBuilder, ProductC> {

    /**
     * Starts empty, so it is null only if a setter receives null.
     */
    String title = "";
    String subtitle = "";

    public ProductCBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProductCBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    @Override
    public ProductC build() {
        return new ProductC(this);
    }
}
