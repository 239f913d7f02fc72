/*
 * Product whose package-private constructor takes its builder but reads nothing from it.
 */
package app.builders;

public class ProductB {

    ProductB(ProductBBuilder builder) {
    }
}
