package app.value.pair;

import app.core.Registry;

/** The type family's registry. */
final class TypeRegistry implements Registry {
}
