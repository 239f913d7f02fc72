/*
 * Declares getters and setters for three string properties; deprecated and annotated as not
 * thread-safe.
 */
package app.lookup;

import javax.annotation.concurrent.NotThreadSafe;

@Deprecated
@NotThreadSafe
public interface NameHolder {

    String getName();

    void setName(String name);

    String getValue();

    void setLabel(String label);

    String getLabel();

    void setValue(String value);

}
