/* Stand-in for the client host's type of the same name (the client is not served by Maven Central): only what this project uses. */
package net.runelite.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigItem {
    String keyName();

    String name();

    String description();

    int position() default -1;

    String titleSection() default "";

    boolean secret() default false;

    String warning() default "";

    boolean hidden() default false;

    String unhide() default "";
}
