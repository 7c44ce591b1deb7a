// Stand-in for Mixin's Invoker annotation: an interface method that calls a target method. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Invoker {
    String value() default "";
}
