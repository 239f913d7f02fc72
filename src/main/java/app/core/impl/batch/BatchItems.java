package app.core.impl.batch;

import app.core.Item;

/** Makes the batch family's items: one for each part of the split key. */
final class BatchItems {

    Item[] create(int high, long low) {
        return new Item[] {new Item(high), new Item(low)};
    }

}
