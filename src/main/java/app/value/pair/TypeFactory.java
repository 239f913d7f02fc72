package app.value.pair;

import app.core.base.ComponentFactory;
import app.core.Element;
import app.core.Spec;
import app.core.Resolver;
import app.core.Provider;
import app.core.Definition;
import app.core.Descriptor;
import app.core.Registry;
import app.core.Handler;
import app.core.Item;
import app.core.Entry;
import app.core.Option;

import javax.annotation.concurrent.ThreadSafe;

// The array methods pack their arguments into one key, xor it with a fixed mask and pass the split key on.
@ThreadSafe
public final class TypeFactory extends ComponentFactory {

    @Override
    public Handler createHandler() {
        return new TypeHandler();
    }

    @Override
    public Resolver createResolver() {
        return new TypeResolver();
    }

    @Override
    public Provider createProvider() {
        return new TypeProvider();
    }

    @Override
    public Registry createRegistry() {
        return new TypeRegistry();
    }

    @Override
    public Entry[] entries(int high, char middle, char low) {
        // Bits 32-63 hold high, 16-31 middle, 0-15 low; high=1, middle=2, low=3 packs as
        // 0x0000000100020003. The 48-bit mask leaves the top 16 bits unchanged.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x4ceccb62ade8l;
        return TypeEntries.create(
                (int) (key >>> 32),
                (char) (key << 32 >>> 48),
                (int) (key << 48 >>> 48)
        );
    }

    @Override
    public Spec[] specs(long high, char low) {
        // Shifting left 16 drops the top 16 bits of high.
        final long key = ((high << 16)
                | (((long) low) << 48 >>> 48)) ^ 0x42909dad1467l;
        return TypeSpecs.create(
                (char) (key >>> 48),
                (short) (key << 16 >>> 48),
                (int) (key << 32 >>> 32)
        );
    }

    @Override
    public Element[] elements(int high, char middle, int low) {
        // Only the low 16 bits of low are kept, so 0x12345 and 0x2345 give the same key.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x6f2aafb1eeccl;
        return TypeElements.create(
                (int) (key >>> 32),
                (char) (key << 32 >>> 48),
                (int) (key << 48 >>> 48)
        );
    }

    @Override
    public Item[] items(short high, char middle, int low) {
        // Each part is cut to its own width, so the short's sign extension cannot spill into
        // middle.
        final long key = ((((long) high) << 48)
                | (((long) middle) << 48 >>> 16)
                | (((long) low) << 32 >>> 32)) ^ 0x3799e56d4f5al;
        return new TypeItems().create(
                (int) (key >>> 32),
                key << 32 >>> 32
        );
    }

    @Override
    public Option[] options(int high, short middle, boolean flag, short low) {
        // A negative short keeps only its 16 bits, so -1 packs as 0xFFFF; flag bypasses the key.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x1ffbaa35fcd2l;
        return TypeOptions.create(
                flag,
                (int) (key >>> 32),
                (short) (key << 32 >>> 48),
                (short) (key << 48 >>> 48)
        );
    }

    @Override
    public Descriptor[] descriptors(int high, char middle, char low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x667ed7946732l;
        // This split cuts at bits 48 and 16, not at the packing boundaries.
        return TypeDescriptors.create(
                (char) (key >>> 48),
                (int) (key << 16 >>> 32),
                (int) (key << 48 >>> 48)
        ).toArray(new Descriptor[0]);
    }

    @Override
    public Definition[] definitions(int high, int low) {
        final long key = ((((long) high) << 32)
                | (((long) low) << 32 >>> 32)) ^ 0x37089c38bc7el;
        return TypeDefinitions.create(
                (short) (key >>> 48),
                (int) (key << 16 >>> 32),
                (short) (key << 48 >>> 48)
        ).toArray(new Definition[0]);
    }

}
