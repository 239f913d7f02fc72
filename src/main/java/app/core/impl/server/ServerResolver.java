package app.core.impl.server;

import app.core.Resolver;

/** The server family's resolver. */
final class ServerResolver implements Resolver {
}
