package app.core.impl.server;

import app.core.Provider;

/** The server family's provider. */
final class ServerProvider implements Provider {
}
