package app.core.impl.batch;

import app.core.Resolver;

/** The batch family's resolver. */
final class BatchResolver implements Resolver {
}
