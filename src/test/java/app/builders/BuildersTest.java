/*
 * Checks that the product builders return a new object on each build and that the title builders
 * keep the strings they are given. An unset title or subtitle comes back as an empty string, while
 * an explicit null is kept as null rather than replaced by that default.
 */
package app.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BuildersTest {

    @Test
    void productABuildsANewProductEachCall() {
        ProductABuilder builder = new ProductABuilder();
        // assertNotSame compares identity, so two equal but distinct products pass.
        assertNotSame(builder.build(), builder.build());
    }

    @Test
    void productBBuildsANewProductEachCall() {
        ProductBBuilder builder = new ProductBBuilder();
        assertNotSame(builder.build(), builder.build());
    }

    @Test
    void productCHoldsTitleAndSubtitle() {
        ProductC set = new ProductCBuilder().setTitle("t").setSubtitle("s").build();
        assertEquals("t", set.getTitle());
        assertEquals("s", set.getSubtitle());
        ProductC unset = new ProductCBuilder().build();
        assertEquals("", unset.getTitle());
        assertEquals("", unset.getSubtitle());
        assertNull(new ProductCBuilder().setTitle(null).build().getTitle());
    }

    @Test
    void dataSetHoldsSubtitleAndTitle() {
        // Setting the subtitle before the title checks that the setters chain in either order.
        DataSet set = new ProductDBuilder().setSubtitle("s").setTitle("t").build();
        assertEquals("t", set.getTitle());
        assertEquals("s", set.getSubtitle());
        DataSet unset = new ProductDBuilder().build();
        assertEquals("", unset.getTitle());
        assertEquals("", unset.getSubtitle());
        assertNull(new ProductDBuilder().setSubtitle(null).build().getSubtitle());
    }
}
