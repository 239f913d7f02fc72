/*
 * Product whose package-private constructor takes its builder but reads nothing from it.
 */
package app.builders;

public class ProductA {

    ProductA(ProductABuilder builder) {
    }
}
