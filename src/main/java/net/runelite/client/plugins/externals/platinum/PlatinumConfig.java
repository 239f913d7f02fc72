package net.runelite.client.plugins.externals.platinum;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.ConfigTitleSection;
import net.runelite.client.config.Range;
import net.runelite.client.config.Title;

@ConfigGroup("PlatConfig")
public interface PlatinumConfig extends Config {

    @ConfigTitleSection(
        position = 0,
        keyName = "mainConfig",
        name = "Main Config",
        description = ""
    )
    default Title mainConfigTitle() {
        return new Title();
    }

    @ConfigItem(
            keyName = "apiKey",
            name = "Key",
            description = "Input the key provided here.",
            position = 1,
            titleSection = "mainConfig",
            secret = true
    )
    default String getApiKey() {
        return "";
    }

    @ConfigItem(
            keyName = "ignoreMouse",
            name = "Bypass Mouse Clicks",
            description = "",
            position = 2,
            titleSection = "mainConfig",
            warning = "This is risky, only use if you understand that it may increase your ban risk."
    )
    default boolean isIgnoreMouse() {
        return false;
    }

    @Range(min = 20, max = 60)
    @ConfigItem(
            keyName = "miniDelay",
            name = "Lowest Delay",
            description = "",
            position = 3,
            titleSection = "mainConfig"
    )
    default int getMiniDelay() {
        return 20;
    }
    @Range(min = 60, max = 300)
    @ConfigItem(
            keyName = "maxiDelay",
            name = "Highest Delay",
            description = "",
            position = 4,
            titleSection = "mainConfig"
    )
    default int getMaxiDelay() {
        return 150;
    }

    @Range(min = 40, max = 280)
    @ConfigItem(
            keyName = "target",
            name = "Ideal Delay",
            description = "",
            position = 5,
            titleSection = "mainConfig"
    )
    default int getIdealDelay() {
        return 80;
    }

    @Range(min = 1, max = 20)
    @ConfigItem(
            keyName = "deviation",
            name = "Delay Deviation",
            description = "",
            position = 6,
            titleSection = "mainConfig"
    )
    default int getDelayDeviation() {
        return 10;
    }

    @ConfigItem(
            keyName = "enterPin",
            name = "Enter Bank Pin?",
            description = "",
            position = 7,
            titleSection = "mainConfig"
    )
    default boolean isEnterPin() {
        return false;
    }

    @ConfigItem(
            keyName = "pin",
            name = "Bank Pin",
            description = "",
            position = 8,
            titleSection = "mainConfig",
            hidden = true,
            unhide = "enterPin"
    )
    default String getBankPin() {
        return "";
    }
}
