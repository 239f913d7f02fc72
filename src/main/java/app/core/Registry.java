package app.core;

/** A registry component, made by a factory's createRegistry(). */
public interface Registry {
}
