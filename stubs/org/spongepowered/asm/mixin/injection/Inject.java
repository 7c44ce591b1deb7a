// Stand-in for Mixin's Inject annotation: a handler called at points of a target method. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method();

    boolean remap() default true;

    int require() default -1;

    int allow() default -1;

    At[] at();

    boolean cancellable() default false;
}
