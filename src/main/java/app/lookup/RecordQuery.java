/*
 * Declares a contract annotated thread-safe, with two methods returning Entry arrays and two
 * returning long values.
 */
package app.lookup;

import app.core.Entry;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface RecordQuery {

    Entry[] findAll(int offset, char prefix, char suffix);

    Entry[] findBatch(short limit, boolean strict, int low, int high);

    long countMatches(long threshold, char delimiter);

    long sumRange(int start, long count);

}
