package app.core.impl.client;

import app.core.Handler;

/** The client family's handler. */
final class ClientHandler implements Handler {
}
