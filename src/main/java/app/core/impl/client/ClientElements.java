package app.core.impl.client;

import app.core.Element;

/** Makes the client family's elements: one for each part of the split key. */
final class ClientElements {

    static Element[] create(char high, int middle, int low) {
        return new Element[] {new Element(high), new Element(middle), new Element(low)};
    }

}
