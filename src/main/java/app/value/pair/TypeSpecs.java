package app.value.pair;

import app.core.Spec;

/** Makes the type family's specs: one for each part of the split key. */
final class TypeSpecs {

    static Spec[] create(char high, short middle, int low) {
        return new Spec[] {new Spec(high), new Spec(middle), new Spec(low)};
    }

}
