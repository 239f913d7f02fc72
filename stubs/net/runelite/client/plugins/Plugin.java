/* Stand-in for the client host's type of the same name (the client is not served by Maven Central): only what this project uses. */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

public abstract class Plugin implements Module {

    @Override
    public void configure(Binder binder) {
    }
}
