package app.core.impl.client;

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
public final class ClientFactory extends ComponentFactory {

    @Override
    public Handler createHandler() {
        return new ClientHandler();
    }

    @Override
    public Resolver createResolver() {
        return new ClientResolver();
    }

    @Override
    public Provider createProvider() {
        return new ClientProvider();
    }

    @Override
    public Registry createRegistry() {
        return new ClientRegistry();
    }

    @Override
    public Entry[] entries(int high, char middle, char low) {
        // The 48-bit mask leaves bits 48-63, the top half of high, as passed.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x3d3ae125aab2l;
        // The middle part comes back as a short, so a value with bit 15 set turns negative; the
        // low part stays unsigned as a char.
        return ClientEntries.create(
                (int) (key >>> 32),
                (short) (key << 32 >>> 48),
                (char) (key << 48 >>> 48)
        );
    }

    @Override
    public Spec[] specs(long high, char low) {
        final long key = ((high << 16)
                | (((long) low) << 48 >>> 48)) ^ 0x56a79b6dae02l;
        // Bits 48-63 of the key are bits 32-47 of high, since the shift drops its top 16 bits.
        return ClientSpecs.create(
                (short) (key >>> 48),
                (short) (key << 16 >>> 48),
                (int) (key << 32 >>> 32)
        );
    }

    @Override
    public Element[] elements(int high, char middle, int low) {
        // Only the low 16 bits of low enter the key.
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x2f695e19e387l;
        return ClientElements.create(
                (char) (key >>> 48),
                (int) (key << 16 >>> 32),
                (int) (key << 48 >>> 48)
        );
    }

    @Override
    public Item[] items(short high, char middle, int low) {
        final long key = ((((long) high) << 48)
                | (((long) middle) << 48 >>> 16)
                | (((long) low) << 32 >>> 32)) ^ 0x3799e56d4f5al;
        return new ClientItems().create(
                (int) (key >>> 32),
                key << 32 >>> 32
        );
    }

    @Override
    public Option[] options(int high, short middle, boolean flag, short low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x8990cd74424l;
        // The whole masked key goes on as one long, with flag passed separately.
        return ClientOptions.create(
                flag,
                key
        );
    }

    @Override
    public Descriptor[] descriptors(int high, char middle, char low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x27e23ecc52fal;
        // The second value spans bits 16-47, crossing from high into middle.
        return ClientDescriptors.create(
                (char) (key >>> 48),
                (int) (key << 16 >>> 32),
                (short) (key << 48 >>> 48)
        ).toArray(new Descriptor[0]);
    }

    @Override
    public Definition[] definitions(int high, int low) {
        final long key = ((((long) high) << 32)
                | (((long) low) << 32 >>> 32)) ^ 0x5f305ea7ceefl;
        // The byte holds bits 24-31, the top of low after masking; the last value is the low 24
        // bits.
        return ClientDefinitions.create(
                (int) (key >>> 32),
                (byte) (key << 32 >>> 56),
                (int) (key << 40 >>> 40)
        ).toArray(new Definition[0]);
    }

}
