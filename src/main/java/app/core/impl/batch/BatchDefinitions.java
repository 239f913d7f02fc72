package app.core.impl.batch;

import app.core.Definition;

import java.util.List;

/** Makes the batch family's definitions: one for each part of the split key. */
final class BatchDefinitions {

    static List<Definition> create(byte high, int middle, int low) {
        return List.of(new Definition(high), new Definition(middle), new Definition(low));
    }

}
