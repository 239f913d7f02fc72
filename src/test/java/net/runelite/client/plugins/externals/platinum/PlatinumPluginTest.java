/*
 * Builds the plugin's Guice module with ConfigManager bound to one instance and checks that the
 * provided PlatinumConfig reads from that manager. It shows the defaults first, then values set
 * under the PlatConfig group.
 */
package net.runelite.client.plugins.externals.platinum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import net.runelite.client.config.ConfigManager;
import org.junit.jupiter.api.Test;

class PlatinumPluginTest {

    @Test
    void providerHandsSettingsFromTheConfigManager() {
        ConfigManager configManager = new ConfigManager();
        PlatinumConfig config = Guice.createInjector(new PlatinumPlugin(),
                binder -> binder.bind(ConfigManager.class).toInstance(configManager)).getInstance(PlatinumConfig.class);
        assertEquals(20, config.getMiniDelay());
        assertEquals("", config.getBankPin());

        // The same config object sees later changes, so it reads the manager on each call rather
        // than copying values at injection.
        configManager.setConfiguration("PlatConfig", "maxiDelay", "200");
        configManager.setConfiguration("PlatConfig", "enterPin", "true");
        configManager.setConfiguration("PlatConfig", "pin", "1234");
        assertEquals(200, config.getMaxiDelay());
        assertTrue(config.isEnterPin());
        assertEquals("1234", config.getBankPin());
        // The ideal delay is asserted as 80 after these settings change.
        assertEquals(80, config.getIdealDelay());
    }
}
