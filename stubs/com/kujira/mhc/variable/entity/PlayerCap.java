// Stand-in for the quirk mod's player capability: the IPlayerData fields of one player, saved as MHC_* keys.
package com.kujira.mhc.variable.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class PlayerCap implements IPlayerData {
    private final LivingEntity livingEntity;
    private int mainScroll = 1, chart;
    private float chartExp;
    private final int[] coolDown = new int[11];

    public PlayerCap(LivingEntity livingEntity) { this.livingEntity = livingEntity; }

    public int getMainScroll() { return mainScroll; }
    public void setMainScroll(int scroll) { this.mainScroll = scroll; }
    public int getCoolDown(int slot) { return slot >= 0 && slot < coolDown.length ? coolDown[slot] : 0; }
    public void setCoolDown(int slot, int ticks) { if (slot >= 0 && slot < coolDown.length) coolDown[slot] = ticks; }
    public int getChart() { return chart; }
    public void setChart(int rank) { this.chart = rank; }
    public float getChart_Exp() { return chartExp; }
    public void setChart_Exp(float score) { this.chartExp = score; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("MHC_MainScroll", mainScroll); tag.m_128405_("MHC_Chart", chart); tag.m_128350_("MHC_ChartExp", chartExp);
        for (int slot = 0; slot < coolDown.length; slot++) tag.m_128405_("MHC_CoolDown" + slot, coolDown[slot]);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        mainScroll = tag.m_128441_("MHC_MainScroll") ? tag.m_128451_("MHC_MainScroll") : 1;
        chart = tag.m_128451_("MHC_Chart"); chartExp = tag.m_128457_("MHC_ChartExp");
        for (int slot = 0; slot < coolDown.length; slot++) coolDown[slot] = tag.m_128451_("MHC_CoolDown" + slot);
    }
}
