package app.core.impl.batch;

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
public final class BatchFactory extends ComponentFactory {

    @Override
    public Handler createHandler() {
        return new BatchHandler();
    }

    @Override
    public Resolver createResolver() {
        return new BatchResolver();
    }

    @Override
    public Provider createProvider() {
        return new BatchProvider();
    }

    @Override
    public Registry createRegistry() {
        return new BatchRegistry();
    }

    @Override
    public Entry[] entries(int high, char middle, char low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x60a307313009l;
        // The split cuts at 48 and 16, so the int argument spans the low half of high and all of
        // middle.
        return BatchEntries.create(
                (char) (key >>> 48),
                (int) (key << 16 >>> 32),
                (short) (key << 48 >>> 48)
        );
    }

    @Override
    public Spec[] specs(long high, char low) {
        // Only the low 48 bits of high survive the shift.
        final long key = ((high << 16)
                | (((long) low) << 48 >>> 48)) ^ 0x6d1d952f014cl;
        // The second and third values are each 16 bits widened to an int, so they stay within 0 to
        // 65535.
        return BatchSpecs.create(
                (int) (key >>> 32),
                (int) (key << 32 >>> 48),
                (int) (key << 48 >>> 48)
        );
    }

    @Override
    public Element[] elements(int high, char middle, int low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x7bfd5a9ea9f1l;
        // The short taken from bits 32-47 is negative whenever bit 47 is set.
        return BatchElements.create(
                (char) (key >>> 48),
                (short) (key << 16 >>> 48),
                (int) (key << 32 >>> 32)
        );
    }

    @Override
    public Item[] items(short high, char middle, int low) {
        final long key = ((((long) high) << 48)
                | (((long) middle) << 48 >>> 16)
                | (((long) low) << 32 >>> 32)) ^ 0x3799e56d4f5al;
        return new BatchItems().create(
                (int) (key >>> 32),
                key << 32 >>> 32
        );
    }

    @Override
    public Option[] options(int high, short middle, boolean flag, short low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x4bb1da054e4fl;
        // flag goes last here and is not part of the key.
        return BatchOptions.create(
                (char) (key >>> 48),
                (char) (key << 16 >>> 48),
                (int) (key << 32 >>> 32),
                flag
        );
    }

    @Override
    public Descriptor[] descriptors(int high, char middle, char low) {
        final long key = ((((long) high) << 32)
                | (((long) middle) << 48 >>> 32)
                | (((long) low) << 48 >>> 48)) ^ 0x795d5cf3d7ecl;
        // The byte is the top 8 bits of high, which the 48-bit mask never changes; the rest is cut
        // 32 and 24 bits wide.
        return BatchDescriptors.create(
                (byte) (key >>> 56),
                (int) (key << 8 >>> 32),
                (int) (key << 40 >>> 40)
        ).toArray(new Descriptor[0]);
    }

    @Override
    public Definition[] definitions(int high, int low) {
        // low is zero-extended into bits 0-31, so a negative low does not alter high.
        final long key = ((((long) high) << 32)
                | (((long) low) << 32 >>> 32)) ^ 0x1a6ca4e85b17l;
        return BatchDefinitions.create(
                (byte) (key >>> 56),
                (int) (key << 8 >>> 32),
                (int) (key << 40 >>> 40)
        ).toArray(new Definition[0]);
    }

}
