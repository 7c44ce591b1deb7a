/*
 * Exposes MHCEntity's ownerUUID field through an accessor and its getOwnerUUID method through an
 * invoker, so code can read both owner values from an entity cast to this interface.
 */
package dev.mhc.server.mixin;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "com.kujira.mhc.entity.MHCEntity", remap = false)
public interface AfoLieutenantNativeAccess {
    @Accessor("ownerUUID")
    UUID mhcServerControl$persistedOwner();

    @Invoker("getOwnerUUID")
    UUID mhcServerControl$syncedOwner();
}
