package app.core.impl.batch;

import app.core.Provider;

/** The batch family's provider. */
final class BatchProvider implements Provider {
}
