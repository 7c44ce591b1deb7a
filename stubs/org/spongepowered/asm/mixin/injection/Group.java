// Stand-in for Mixin's Group annotation: injectors that together must succeed between min and max times. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Group {
    String name() default "";

    int min() default -1;

    int max() default -1;
}
