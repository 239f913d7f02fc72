package app.core.impl.batch;

import app.core.Entry;

/** Makes the batch family's entries: one for each part of the split key. */
final class BatchEntries {

    static Entry[] create(char high, int middle, short low) {
        return new Entry[] {new Entry(high), new Entry(middle), new Entry(low)};
    }

}
