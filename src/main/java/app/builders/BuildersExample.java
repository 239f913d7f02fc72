/*
 * Builds one of each product through its builder and prints the result: class names for the two
 * products that hold nothing, title and subtitle for the other two.
 */
package app.builders;

public class BuildersExample {

    public static void main(String[] args) {
        ProductA a = new ProductABuilder().build();
        ProductB b = new ProductBBuilder().build();
        // Each setter returns the builder, which lets the calls chain, and build() ends the chain
        // with the product.
        ProductC c = new ProductCBuilder().setTitle("Sales").setSubtitle("2026").build();
        DataSet d = new ProductDBuilder().setSubtitle(null).setTitle("Rainfall").build();
        System.out.println("ProductA: " + a.getClass().getName());
        System.out.println("ProductB: " + b.getClass().getName());
        System.out.println("ProductC: title=" + c.getTitle() + " subtitle=" + c.getSubtitle());
        System.out.println("DataSet: title=" + d.getTitle() + " subtitle=" + d.getSubtitle());
    }
}
