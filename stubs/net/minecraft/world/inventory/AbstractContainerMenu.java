// Stand-in for Minecraft's AbstractContainerMenu: the menu a player has open (the inventory when none other is).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu() {}
}
