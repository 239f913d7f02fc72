package app.core.impl.client;

import app.core.Option;

/** Makes the client family's options: one for the whole masked key, with the flag passed beside it. */
final class ClientOptions {

    static Option[] create(boolean flag, long key) {
        return new Option[] {new Option(key, flag)};
    }

}
