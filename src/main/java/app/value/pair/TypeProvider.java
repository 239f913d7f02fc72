package app.value.pair;

import app.core.Provider;

/** The type family's provider. */
final class TypeProvider implements Provider {
}
