/*
 * A plug-in that, used as a Guice module, supplies its settings by asking the bound ConfigManager
 * for a PlatinumConfig implementation.
 */
package net.runelite.client.plugins.externals.platinum;

import com.google.inject.Provides;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Platinum")
public class PlatinumPlugin extends Plugin {

    @Provides
    PlatinumConfig provideConfig(ConfigManager configManager) {
        return configManager.getConfig(PlatinumConfig.class);
    }
}
