/*
 * Collects a subtitle and title through chainable setters, then builds a DataSet, not a ProductD,
 * by passing itself to its constructor.
 */
package app.builders;

import app.builders.base.BaseBuilder;

public class ProductDBuilder extends BaseBuilder<ProductDBuilder, DataSet>{

    /**
     * Starts empty, so it is null only if a setter receives null.
     */
    String subtitle = "";
    String title = "";

    public ProductDBuilder setSubtitle (String subtitle){
        this.subtitle = subtitle;
        return this;
    }

    public ProductDBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public DataSet build() {
        return new DataSet(this);
    }
}
