package app.core;

/** A handler component, made by a factory's createHandler(). */
public interface Handler {
}
