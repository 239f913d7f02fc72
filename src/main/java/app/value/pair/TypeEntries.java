package app.value.pair;

import app.core.Entry;

/** Makes the type family's entries: one for each part of the split key. */
final class TypeEntries {

    static Entry[] create(int high, char middle, int low) {
        return new Entry[] {new Entry(high), new Entry(middle), new Entry(low)};
    }

}
