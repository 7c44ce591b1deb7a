// Stand-in for the quirk mod's All For One custom-skill editor menu, open while a player edits a custom skill.
package com.kujira.mhc.gui;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class AllForOne_Menu extends AbstractContainerMenu {
    public AllForOne_Menu() {}
}
