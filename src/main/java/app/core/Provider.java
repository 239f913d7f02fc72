package app.core;

/** A provider component, made by a factory's createProvider(). */
public interface Provider {
}
