package app.core.impl.server;

import app.core.Registry;

/** The server family's registry. */
final class ServerRegistry implements Registry {
}
