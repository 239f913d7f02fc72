package app.errors;

/**
 * A failure in the flow of control of a lookup.
 */
public class ControlException extends RuntimeException {
}
