/*
 * Holds a title and subtitle that its package-private constructor copies from a ProductDBuilder
 * once; later builder changes do not reach it.
 */
package app.builders;

public class DataSet {

    private final String subtitle;
    private final String title;

    DataSet(ProductDBuilder builder) {
        this.subtitle = builder.subtitle;
        this.title = builder.title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
