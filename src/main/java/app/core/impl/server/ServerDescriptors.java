package app.core.impl.server;

import app.core.Descriptor;

import java.util.List;

/** Makes the server family's descriptors: one for each part of the split key. */
final class ServerDescriptors {

    static List<Descriptor> create(int high, short middle, int low) {
        return List.of(new Descriptor(high), new Descriptor(middle), new Descriptor(low));
    }

}
