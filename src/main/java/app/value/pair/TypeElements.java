package app.value.pair;

import app.core.Element;

/** Makes the type family's elements: one for each part of the split key. */
final class TypeElements {

    static Element[] create(int high, char middle, int low) {
        return new Element[] {new Element(high), new Element(middle), new Element(low)};
    }

}
