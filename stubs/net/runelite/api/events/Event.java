/* Stand-in for the client host's type of the same name (the client is not served by Maven Central): only what this project uses. */
package net.runelite.api.events;

public interface Event {
}
