package app.core.impl.client;

import app.core.Registry;

/** The client family's registry. */
final class ClientRegistry implements Registry {
}
