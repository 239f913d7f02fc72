/*
 * Declares a contract annotated thread-safe whose methods all produce strings, one returning an
 * array of them.
 */
package app.lookup;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface StringSource {

    String label();

    String formatValue(int width, short precision, char pad);

    String[] splitParts(long value, byte parts);

    String buildKey(int index, char sep1, char sep2);

    String encodeChunk(char code, int offset, int length);

}
