/*
 * Holds a title and subtitle copied once from a ProductCBuilder by its package-private
 * constructor; both fields are final and only read through getters.
 */
package app.builders;

public class ProductC {

    private final String title;
    private final String subtitle;

    ProductC(ProductCBuilder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
