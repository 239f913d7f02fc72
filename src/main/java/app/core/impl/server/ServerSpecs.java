package app.core.impl.server;

import app.core.Spec;

/** Makes the server family's specs: one for each part of the split key. */
final class ServerSpecs {

    static Spec[] create(int high, char middle, char low) {
        return new Spec[] {new Spec(high), new Spec(middle), new Spec(low)};
    }

}
