// Stand-in for Mixin's Unique annotation: a mixin member that is renamed if the target has one of that name. No Mixin runtime exists here, so nothing reads it.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Unique {
}
