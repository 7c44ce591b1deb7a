// Stand-in for Forge's SubscribeEvent: marks a one-parameter method as a bus listener for that parameter's event type.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the listener still runs for an event that an earlier listener cancelled. */
    boolean receiveCanceled() default false;
}
