package app.core.impl.client;

import app.core.Resolver;

/** The client family's resolver. */
final class ClientResolver implements Resolver {
}
