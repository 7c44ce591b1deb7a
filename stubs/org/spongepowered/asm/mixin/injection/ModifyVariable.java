// Stand-in for Mixin's ModifyVariable annotation: a handler that changes a local variable of a target method. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    String[] method();

    boolean remap() default true;

    int require() default -1;

    int allow() default -1;

    At at();

    int index() default -1;
}
