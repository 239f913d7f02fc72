package app.value.pair;

import app.core.Definition;

import java.util.List;

/** Makes the type family's definitions: one for each part of the split key. */
final class TypeDefinitions {

    static List<Definition> create(short high, int middle, short low) {
        return List.of(new Definition(high), new Definition(middle), new Definition(low));
    }

}
