/*
 * Loads the plug-in class by name through its no-argument constructor and prints the name from its
 * descriptor. It then passes the plug-in itself to Guice as a module, beside a binding of one
 * ConfigManager instance, so the plug-in's provider method supplies the settings object. The
 * settings are printed once before and once after two values are stored in that same manager.
 */
package net.runelite.client.plugins.externals.platinum;

import com.google.inject.Guice;
import com.google.inject.Injector;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * Does the host's part: loads the plug-in by its class name, then reads its settings through its provider.
 */
public class PlatinumExample {

    public static void main(String[] args) throws ReflectiveOperationException {
        Class<?> type = Class.forName("net.runelite.client.plugins.externals.platinum.PlatinumPlugin");
        Plugin plugin = (Plugin) type.getDeclaredConstructor().newInstance();
        // getAnnotation returns null for a class without PluginDescriptor, and that would throw
        // here.
        System.out.println("loaded plug-in: " + type.getAnnotation(PluginDescriptor.class).name());

        ConfigManager configManager = new ConfigManager();
        Injector injector = Guice.createInjector(plugin, binder -> binder.bind(ConfigManager.class).toInstance(configManager));
        PlatinumConfig config = injector.getInstance(PlatinumConfig.class);
        print("defaults", config);

        // Values go in as strings under a group and key, and the same config instance is printed
        // again without a new lookup.
        configManager.setConfiguration("PlatConfig", "miniDelay", "35");
        configManager.setConfiguration("PlatConfig", "enterPin", "true");
        print("stored", config);
    }

    private static void print(String label, PlatinumConfig config) {
        System.out.println(label + ": mouse bypass=" + config.isIgnoreMouse() + ", lowest delay=" + config.getMiniDelay()
                + ", highest delay=" + config.getMaxiDelay() + ", ideal delay=" + config.getIdealDelay()
                + ", deviation=" + config.getDelayDeviation() + ", enter pin=" + config.isEnterPin());
    }
}
