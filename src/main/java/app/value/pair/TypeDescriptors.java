package app.value.pair;

import app.core.Descriptor;

import java.util.List;

/** Makes the type family's descriptors: one for each part of the split key. */
final class TypeDescriptors {

    static List<Descriptor> create(char high, int middle, int low) {
        return List.of(new Descriptor(high), new Descriptor(middle), new Descriptor(low));
    }

}
