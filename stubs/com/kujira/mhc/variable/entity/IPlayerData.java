// Stand-in for the quirk mod's player-only data: selected move slot, per-slot cooldowns and the Hero Chart rank.
package com.kujira.mhc.variable.entity;

import net.minecraft.nbt.CompoundTag;

public interface IPlayerData {
    int getMainScroll();
    void setMainScroll(int scroll);
    /** Remaining cooldown ticks of move slot 0..10. */
    int getCoolDown(int slot);
    void setCoolDown(int slot, int ticks);
    int getChart();
    void setChart(int rank);
    float getChart_Exp();
    void setChart_Exp(float score);
    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag tag);
}
