package app.core.impl.batch;

import app.core.Handler;

/** The batch family's handler. */
final class BatchHandler implements Handler {
}
