package app.value.pair;

import app.core.Option;

/** Makes the type family's options: one for each part of the split key, each with the flag passed beside the key. */
final class TypeOptions {

    static Option[] create(boolean flag, int high, short middle, short low) {
        return new Option[] {new Option(high, flag), new Option(middle, flag), new Option(low, flag)};
    }

}
