package app.core.impl.client;

import app.core.Item;

/** Makes the client family's items: one for each part of the split key. */
final class ClientItems {

    Item[] create(int high, long low) {
        return new Item[] {new Item(high), new Item(low)};
    }

}
