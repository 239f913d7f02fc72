/*
 * Runs four ComponentFactory implementations against one naming rule and fixed array lengths, then
 * pins the exact values that chosen key arguments produce. The values are read back through each
 * component's toString or getValue. Because the expected strings are exact outputs, any change in
 * how a factory combines its arguments fails here.
 */
package app.core.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.impl.batch.BatchFactory;
import app.core.impl.client.ClientFactory;
import app.core.impl.server.ServerFactory;
import app.value.pair.TypeFactory;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ComponentFactoryTest {

    static Stream<ComponentFactory> factories() {
        return Stream.of(new ClientFactory(), new ServerFactory(), new BatchFactory(), new TypeFactory());
    }

    @ParameterizedTest
    @MethodSource("factories")
    void eachFactoryMakesItsFamilyAndOneComponentPerKeyPart(ComponentFactory f) {
        // The family is the simple class name without Factory, so ClientFactory must create a
        // ClientHandler, ClientResolver, ClientProvider and ClientRegistry.
        String family = f.getClass().getSimpleName().replace("Factory", "");
        assertEquals(family + "Handler", f.createHandler().getClass().getSimpleName());
        assertEquals(family + "Resolver", f.createResolver().getClass().getSimpleName());
        assertEquals(family + "Provider", f.createProvider().getClass().getSimpleName());
        assertEquals(family + "Registry", f.createRegistry().getClass().getSimpleName());
        assertEquals(3, f.entries(1, 'a', 'b').length);
        assertEquals(3, f.specs(1L, 'a').length);
        assertEquals(3, f.elements(1, 'a', 2).length);
        assertEquals(2, f.items((short) 1, 'a', 2).length);
        // options is the only count that differs: ClientFactory gives one option, and every other
        // factory gives three.
        assertEquals(f instanceof ClientFactory ? 1 : 3, f.options(1, (short) 2, true, (short) 3).length);
        assertEquals(3, f.descriptors(1, 'a', 'b').length);
        assertEquals(3, f.definitions(1, 2).length);
    }

    @Test
    void maskPartsCancelAndHighBitsAboveTheMaskPassUnchanged() {
        ComponentFactory f = new ClientFactory();
        // The first call's arguments make all three entries zero. The second sets only the top
        // sixteen bits of high, and those bits appear unchanged at the top of the first entry.
        assertEquals("[Entry(0), Entry(0), Entry(0)]",
                Arrays.toString(f.entries(0x3d3a, (char) 0xe125, (char) 0xaab2)));
        assertEquals("[Entry(" + 0x7fff3d3a + "), Entry(-7899), Entry(43698)]",
                Arrays.toString(f.entries(0x7fff0000, (char) 0, (char) 0)));
    }

    @Test
    void specsDropTheTopSixteenBitsOfHigh() {
        ComponentFactory f = new ClientFactory();
        // A high whose top sixteen bits are set gives the same specs as 1, so those bits are
        // ignored. Bit 47 alone turns the first value into -32768.
        assertEquals(Arrays.toString(f.specs(1L, 'x')), Arrays.toString(f.specs(0xabcd000000000001L, 'x')));
        assertEquals(-32768, f.specs(0x800000000000L, (char) 0)[0].getValue());
    }

    @Test
    void elementsKeepOnlyTheLowSixteenBitsOfLow() {
        ComponentFactory f = new TypeFactory();
        // 0x12345 and 0x2345 differ only above bit 15, so equal results show that those bits are
        // dropped.
        assertEquals(Arrays.toString(f.elements(5, 'm', 0x2345)), Arrays.toString(f.elements(5, 'm', 0x12345)));
    }

    @Test
    void negativeShortHighDoesNotSpillIntoMiddle() {
        // Every factory must return the same two items for a high of -1, showing that the short's
        // sign extension does not reach the middle part.
        factories().forEach(f -> assertEquals("[Item(-51303), Item(3849146202)]",
                Arrays.toString(f.items((short) -1, (char) 0, 0))));
    }

    @Test
    void optionsPackNegativeShortsAsSixteenBitsAndCarryTheFlag() {
        // A short of -1 in both short slots must be packed as sixteen bits, and the flag is
        // carried into every option.
        assertEquals("[Option(29221, false), Option(15722, false), Option(-30876, false)]",
                Arrays.toString(new ServerFactory().options(0, (short) -1, false, (short) -1)));
        assertEquals("[Option(" + 0x8990cd74424L + ", true)]",
                Arrays.toString(new ClientFactory().options(0, (short) 0, true, (short) 0)));
    }

    @Test
    void definitionsAndDescriptorsSplitAcrossThePackingBoundaries() {
        // These arguments set all bits, only the sign bit, or only some top-byte bits, so each
        // expected array shows where those bits land.
        assertEquals("[Definition(19841), Definition(3692), Definition(340)]",
                Arrays.toString(new ServerFactory().definitions(1, -1)));
        assertEquals("[Definition(24368), Definition(-34), Definition(" + 0xa7ceef + ")]",
                Arrays.toString(new ClientFactory().definitions(0, 0x80000000)));
        assertEquals("[Descriptor(-127), Descriptor(" + 0x795d5c + "), Descriptor(" + 0xf3d7ec + ")]",
                Arrays.toString(new BatchFactory().descriptors(0x81000000, (char) 0, (char) 0)));
    }

}
