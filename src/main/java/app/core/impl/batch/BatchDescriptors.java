package app.core.impl.batch;

import app.core.Descriptor;

import java.util.List;

/** Makes the batch family's descriptors: one for each part of the split key. */
final class BatchDescriptors {

    static List<Descriptor> create(byte high, int middle, int low) {
        return List.of(new Descriptor(high), new Descriptor(middle), new Descriptor(low));
    }

}
