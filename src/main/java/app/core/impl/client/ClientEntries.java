package app.core.impl.client;

import app.core.Entry;

/** Makes the client family's entries: one for each part of the split key. */
final class ClientEntries {

    static Entry[] create(int high, short middle, char low) {
        return new Entry[] {new Entry(high), new Entry(middle), new Entry(low)};
    }

}
