package net.runelite.client.plugins.externals.platinum.events;

import net.runelite.api.events.Event;

public class PlatinumEvent implements Event {
    public static final PlatinumEvent INSTANCE = new PlatinumEvent();
}
