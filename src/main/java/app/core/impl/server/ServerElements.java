package app.core.impl.server;

import app.core.Element;

/** Makes the server family's elements: one for each part of the split key. */
final class ServerElements {

    static Element[] create(short high, int middle, short low) {
        return new Element[] {new Element(high), new Element(middle), new Element(low)};
    }

}
