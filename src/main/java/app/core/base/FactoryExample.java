/*
 * Runs the four factories through every method once with small fixed arguments and prints the
 * results. It prints the simple class names of the four created components first, then each array
 * through Arrays.toString, which relies on each component's own toString.
 */
package app.core.base;

import app.core.impl.batch.BatchFactory;
import app.core.impl.client.ClientFactory;
import app.core.impl.server.ServerFactory;
import app.value.pair.TypeFactory;

import java.util.Arrays;

/** Example: makes each factory's components and prints them. */
public final class FactoryExample {

    public static void main(String[] args) {
        for (ComponentFactory f : new ComponentFactory[] {
                new ClientFactory(), new ServerFactory(), new BatchFactory(), new TypeFactory()}) {
            System.out.println(f.getClass().getSimpleName() + ": "
                    + f.createHandler().getClass().getSimpleName() + ", "
                    + f.createResolver().getClass().getSimpleName() + ", "
                    + f.createProvider().getClass().getSimpleName() + ", "
                    + f.createRegistry().getClass().getSimpleName());
            // (char) 2 is the character with code 2, not the digit '2'; the casts are needed
            // because an int literal does not convert to a char or short parameter in a method
            // call.
            System.out.println("  entries " + Arrays.toString(f.entries(1, (char) 2, (char) 3)));
            System.out.println("  specs " + Arrays.toString(f.specs(1L, (char) 2)));
            System.out.println("  elements " + Arrays.toString(f.elements(1, (char) 2, 3)));
            System.out.println("  items " + Arrays.toString(f.items((short) 1, (char) 2, 3)));
            System.out.println("  options " + Arrays.toString(f.options(1, (short) 2, true, (short) 3)));
            System.out.println("  descriptors " + Arrays.toString(f.descriptors(1, (char) 2, (char) 3)));
            // definitions takes only two parts, so only 1 and 2 are passed.
            System.out.println("  definitions " + Arrays.toString(f.definitions(1, 2)));
        }
    }

}
