/*
 * An unchecked exception whose only state is the message passed to its constructor.
 */
package app.errors;

public class RenderException extends RuntimeException {

    public RenderException(String message) {
        super(message);
    }
}
