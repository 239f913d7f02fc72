package app.core.impl.batch;

import app.core.Element;

/** Makes the batch family's elements: one for each part of the split key. */
final class BatchElements {

    static Element[] create(char high, short middle, int low) {
        return new Element[] {new Element(high), new Element(middle), new Element(low)};
    }

}
