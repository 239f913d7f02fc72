package app.core.impl.client;

import app.core.Definition;

import java.util.List;

/** Makes the client family's definitions: one for each part of the split key. */
final class ClientDefinitions {

    static List<Definition> create(int high, byte middle, int low) {
        return List.of(new Definition(high), new Definition(middle), new Definition(low));
    }

}
