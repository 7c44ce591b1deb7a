// Stand-in for Mixin's At annotation: a point in a target method (HEAD, RETURN, TAIL, INVOKE of target). No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();

    String target() default "";

    boolean remap() default true;
}
