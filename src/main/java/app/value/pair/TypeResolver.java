package app.value.pair;

import app.core.Resolver;

/** The type family's resolver. */
final class TypeResolver implements Resolver {
}
