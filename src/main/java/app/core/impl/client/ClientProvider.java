package app.core.impl.client;

import app.core.Provider;

/** The client family's provider. */
final class ClientProvider implements Provider {
}
