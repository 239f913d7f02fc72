package app.core.impl.client;

import app.core.Descriptor;

import java.util.List;

/** Makes the client family's descriptors: one for each part of the split key. */
final class ClientDescriptors {

    static List<Descriptor> create(char high, int middle, short low) {
        return List.of(new Descriptor(high), new Descriptor(middle), new Descriptor(low));
    }

}
