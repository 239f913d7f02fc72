/* Stand-in for the client host's type of the same name (the client is not served by Maven Central): only what this project uses. */
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ConfigManager {

    private final Map<String, String> values = new HashMap<>();

    public void setConfiguration(String groupName, String key, String value) {
        values.put(groupName + "." + key, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Config> T getConfig(Class<T> type) {
        String group = type.getAnnotation(ConfigGroup.class).value();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            ConfigItem item = method.getAnnotation(ConfigItem.class);
            String stored = item == null ? null : values.get(group + "." + item.keyName());
            if (stored != null) {
                return convert(stored, method);
            }
            return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                    .unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
        });
    }

    private static Object convert(String value, Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        // Any return type other than boolean or int gets the stored string unchanged in this stub,
        // unlike RuneLite, which also converts enums and other types.
        return value;
    }
}
