package app.core.impl.server;

import app.core.Handler;

/** The server family's handler. */
final class ServerHandler implements Handler {
}
