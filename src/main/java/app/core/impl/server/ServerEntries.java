package app.core.impl.server;

import app.core.Entry;

/** Makes the server family's entries: one for each part of the split key. */
final class ServerEntries {

    static Entry[] create(int high, short middle, char low) {
        return new Entry[] {new Entry(high), new Entry(middle), new Entry(low)};
    }

}
