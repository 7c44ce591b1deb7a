// Stand-in for Minecraft's EntityDataSerializers: the slot value types the mod defines.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    /**
     * Only INT and BOOLEAN exist here.
     */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {}; // INT
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {}; // BOOLEAN

    private EntityDataSerializers() {}
}
