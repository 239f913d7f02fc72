package app.value.pair;

import app.core.Item;

/** Makes the type family's items: one for each part of the split key. */
final class TypeItems {

    Item[] create(int high, long low) {
        return new Item[] {new Item(high), new Item(low)};
    }

}
