package app.core.impl.server;

import app.core.Item;

/** Makes the server family's items: one for each part of the split key. */
final class ServerItems {

    Item[] create(int high, long low) {
        return new Item[] {new Item(high), new Item(low)};
    }

}
