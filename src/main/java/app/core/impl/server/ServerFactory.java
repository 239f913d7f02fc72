package app.core.impl.server;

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
public final class ServerFactory extends ComponentFactory {

    @Override
    public Handler createHandler() {
        return new ServerHandler();
    }

    @Override
    public Resolver createResolver() {
        return new ServerResolver();
    }

    @Override
    public Provider createProvider() {
        return new ServerProvider();
    }

    @Override
    public Registry createRegistry() {
        return new ServerRegistry();
    }

    @Override
    public Entry[] entries(int high, char middle, char low) {
        // Casting through long keeps middle and low within their 16-bit fields, because char is
        // unsigned.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x6ce1ff29d511l;
        return ServerEntries.create(
                (int) (key >>> 32),
                (short) (key << 32 >>> 48),
                (char) (key << 48 >>> 48)
        );
    }

    @Override
    public Spec[] specs(long high, char low) {
        final long key = ((high << 16)
                | (((long) low) << 48 >>> 48)) ^ 0x45320f73e79al;
        // Both chars come back unsigned, so bits 16-31 and 0-15 are each 0 to 65535.
        return ServerSpecs.create(
                (int) (key >>> 32),
                (char) (key << 32 >>> 48),
                (char) (key << 48 >>> 48)
        );
    }

    @Override
    public Element[] elements(int high, char middle, int low) {
        // Only the low 16 bits of low are used; its higher bits are shifted out.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x5270e60b4862l;
        // Bits 16-47 go on as one int; the outer shorts may be negative.
        return ServerElements.create(
                (short) (key >>> 48),
                (int) (key << 16 >>> 32),
                (short) (key << 48 >>> 48)
        );
    }

    @Override
    public Item[] items(short high, char middle, int low) {
        final long key = ((((long) high) << 48)
                | (((long) middle) << 48 >>> 16)
                | (((long) low) << 32 >>> 32)) ^ 0x3799e56d4f5al;
        // The second argument is never negative, since the shift pair clears bits 32-63.
        return new ServerItems().create(
                (int) (key >>> 32),
                key << 32 >>> 32
        );
    }

    @Override
    public Option[] options(int high, short middle, boolean flag, short low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x7225c295789bl;
        // The middle part is widened to an int in 0 to 65535, while the last comes back as a
        // signed short.
        return ServerOptions.create(
                (int) (key >>> 32),
                flag,
                (int) (key << 32 >>> 48),
                (short) (key << 48 >>> 48)
        );
    }

    @Override
    public Descriptor[] descriptors(int high, char middle, char low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x3667b591415l;
        return ServerDescriptors.create(
                (int) (key >>> 32),
                (short) (key << 32 >>> 48),
                (int) (key << 48 >>> 48)
        ).toArray(new Descriptor[0]);
    }

    @Override
    public Definition[] definitions(int high, int low) {
        // high takes bits 32-63 and low bits 0-31; high=1, low=-1 gives 0x00000001FFFFFFFF before
        // the mask.
        final long key = ((((long) high) << 32)
                | (((long) low) << 32 >>> 32)) ^ 0x4d80f193feabl;
        return ServerDefinitions.create(
                (int) (key >>> 32),
                (int) (key << 32 >>> 48),
                (short) (key << 48 >>> 48)
        ).toArray(new Definition[0]);
    }

}
