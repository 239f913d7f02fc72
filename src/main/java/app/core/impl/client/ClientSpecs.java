package app.core.impl.client;

import app.core.Spec;

/** Makes the client family's specs: one for each part of the split key. */
final class ClientSpecs {

    static Spec[] create(short high, short middle, int low) {
        return new Spec[] {new Spec(high), new Spec(middle), new Spec(low)};
    }

}
