package app.core.impl.server;

import app.core.Definition;

import java.util.List;

/** Makes the server family's definitions: one for each part of the split key. */
final class ServerDefinitions {

    static List<Definition> create(int high, int middle, short low) {
        return List.of(new Definition(high), new Definition(middle), new Definition(low));
    }

}
