// Stand-in for Mixin's Constant annotation: the constant a ModifyConstant handler replaces. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Constant {
    int intValue() default 0;

    String stringValue() default "";
}
