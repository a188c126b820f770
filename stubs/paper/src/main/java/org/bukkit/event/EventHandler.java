// Stand-in for Paper's org.bukkit.event.EventHandler.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method taking one event. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    /** When the handler runs. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Skip the handler when the event is already cancelled. */
    boolean ignoreCancelled() default false;
}
