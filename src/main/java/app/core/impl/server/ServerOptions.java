package app.core.impl.server;

import app.core.Option;

/** Makes the server family's options: one for each part of the split key, each with the flag passed beside the key. */
final class ServerOptions {

    static Option[] create(int high, boolean flag, int middle, short low) {
        return new Option[] {new Option(high, flag), new Option(middle, flag), new Option(low, flag)};
    }

}
