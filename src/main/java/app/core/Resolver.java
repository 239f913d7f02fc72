package app.core;

/** A resolver component, made by a factory's createResolver(). */
public interface Resolver {
}
