package app.core.impl.batch;

import app.core.Spec;

/** Makes the batch family's specs: one for each part of the split key. */
final class BatchSpecs {

    static Spec[] create(int high, int middle, int low) {
        return new Spec[] {new Spec(high), new Spec(middle), new Spec(low)};
    }

}
