package app.core.impl.batch;

import app.core.Option;

/** Makes the batch family's options: one for each part of the split key, each with the flag passed beside the key. */
final class BatchOptions {

    static Option[] create(char high, char middle, int low, boolean flag) {
        return new Option[] {new Option(high, flag), new Option(middle, flag), new Option(low, flag)};
    }

}
