package app.value.pair;

import app.core.Handler;

/** The type family's handler. */
final class TypeHandler implements Handler {
}
