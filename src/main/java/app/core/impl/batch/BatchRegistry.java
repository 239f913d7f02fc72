package app.core.impl.batch;

import app.core.Registry;

/** The batch family's registry. */
final class BatchRegistry implements Registry {
}
