// Stand-in for the quirk mod's entity data capability: the fields behind IEntityData, saved as MHC_* keys.
package com.kujira.mhc.variable.entity;

import com.kujira.mhc.variable.CapabilityRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EntityData implements IEntityData {
    private final LivingEntity owner;
    private String skill = "", nowSkill = "", nowStockSkill = "", giveSkill = "", saigen = "", nowCopySkill = "", nowTwiceSkill = "";
    private int pressCount, level, percent = 1, nowCopyScroll;
    private float scale = 1f;
    private boolean join, gage;
    private List<StockEntry> stock = new ArrayList<>(), skillCounts = new ArrayList<>();
    private List<AllForOneEntry> allForOne = new ArrayList<>();
    private List<String> copy = new ArrayList<>(), twice = new ArrayList<>(), saigenFood = new ArrayList<>(), skillActive = new ArrayList<>();

    /** A player's data also carries its player capability when saved, so both survive a relog. */
    public EntityData(LivingEntity owner) { this.owner = owner; }

    public String getSkill() { return skill; }
    public void setSkill(String skill) { this.skill = skill; }
    public String getNowSkill() { return nowSkill; }
    public void setNowSkill(String skill) { this.nowSkill = skill; }
    public String getNowStockSkill() { return nowStockSkill; }
    public void setNowStockSkill(String skill) { this.nowStockSkill = skill; }
    public String getGiveSkill() { return giveSkill; }
    public void setGiveSkill(String skill) { this.giveSkill = skill; }
    public int getPressCount() { return pressCount; }
    public void setPressCount(int count) { this.pressCount = count; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public boolean isJoin() { return join; }
    public void setJoin(boolean join) { this.join = join; }
    public void setPercent(int percent) { this.percent = percent; }
    public void setGage(boolean gage) { this.gage = gage; }
    public void setSaigen(String saigen) { this.saigen = saigen; }
    public List<StockEntry> getStockEntries() { return stock; }
    public void setStockEntries(List<StockEntry> entries) { this.stock = new ArrayList<>(entries); }
    public List<AllForOneEntry> getAllForOneEntries() { return allForOne; }
    public void setAllForOneEntries(List<AllForOneEntry> entries) { this.allForOne = new ArrayList<>(entries); }
    public void setCopyEntries(List<String> entries) { this.copy = new ArrayList<>(entries); }
    public void setNowCopySkill(String skill) { this.nowCopySkill = skill; }
    public void setNowCopyScroll(int scroll) { this.nowCopyScroll = scroll; }
    public List<String> getTwiceEntries() { return twice; }
    public void setTwiceEntries(List<String> entries) { this.twice = new ArrayList<>(entries); }
    public void setNowTwiceSkill(String skill) { this.nowTwiceSkill = skill; }
    public void setSaigenFoodEntries(List<String> entries) { this.saigenFood = new ArrayList<>(entries); }
    public List<StockEntry> getSkillCountEntries() { return skillCounts; }
    public void setSkillCountEntries(List<StockEntry> entries) { this.skillCounts = new ArrayList<>(entries); }
    public List<String> getSkillActiveEntries() { return skillActive; }
    public void setSkillActiveEntries(List<String> entries) { this.skillActive = new ArrayList<>(entries); }

    /** Client and server share this object through the UUID-keyed registry, so there is nothing to send. */
    public void sync(LivingEntity entity) {}

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("MHC_Skill", skill); tag.m_128359_("MHC_NowSkill", nowSkill); tag.m_128359_("MHC_NowStockSkill", nowStockSkill);
        tag.m_128359_("MHC_GiveSkill", giveSkill); tag.m_128359_("MHC_Saigen", saigen); tag.m_128359_("MHC_NowCopySkill", nowCopySkill);
        tag.m_128359_("MHC_NowTwiceSkill", nowTwiceSkill);
        tag.m_128405_("MHC_PressCount", pressCount); tag.m_128405_("MHC_Level", level); tag.m_128405_("MHC_Percent", percent);
        tag.m_128405_("MHC_NowCopyScroll", nowCopyScroll);
        tag.m_128350_("MHC_Scale", scale);
        tag.m_128379_("MHC_Join", join); tag.m_128379_("MHC_Gage", gage);
        tag.m_128365_("MHC_Stock", counts(stock)); tag.m_128365_("MHC_SkillCount", counts(skillCounts));
        ListTag recipes = new ListTag();
        for (AllForOneEntry entry : allForOne) {
            CompoundTag recipe = new CompoundTag();
            recipe.m_128405_("Id", entry.getOriginalSkillId()); recipe.m_128359_("Name", entry.getOriginalSkillName());
            recipe.m_128365_("Stock", strings(entry.getStockSkills()));
            recipes.add(recipe);
        }
        tag.m_128365_("MHC_AllForOne", recipes);
        tag.m_128365_("MHC_Copy", strings(copy)); tag.m_128365_("MHC_Twice", strings(twice));
        tag.m_128365_("MHC_SaigenFood", strings(saigenFood)); tag.m_128365_("MHC_SkillActive", strings(skillActive));
        if (owner instanceof Player player) tag.m_128365_("MHC_PlayerCap", CapabilityRegistry.playerget(player).serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        skill = tag.m_128461_("MHC_Skill"); nowSkill = tag.m_128461_("MHC_NowSkill"); nowStockSkill = tag.m_128461_("MHC_NowStockSkill");
        giveSkill = tag.m_128461_("MHC_GiveSkill"); saigen = tag.m_128461_("MHC_Saigen"); nowCopySkill = tag.m_128461_("MHC_NowCopySkill");
        nowTwiceSkill = tag.m_128461_("MHC_NowTwiceSkill");
        pressCount = tag.m_128451_("MHC_PressCount"); level = tag.m_128451_("MHC_Level"); percent = tag.m_128441_("MHC_Percent") ? tag.m_128451_("MHC_Percent") : 1;
        nowCopyScroll = tag.m_128451_("MHC_NowCopyScroll");
        scale = tag.m_128441_("MHC_Scale") ? tag.m_128457_("MHC_Scale") : 1f;
        join = tag.m_128471_("MHC_Join"); gage = tag.m_128471_("MHC_Gage");
        stock = counts(tag, "MHC_Stock"); skillCounts = counts(tag, "MHC_SkillCount");
        allForOne = new ArrayList<>();
        if (tag.m_128423_("MHC_AllForOne") instanceof ListTag recipes)
            for (int i = 0; i < recipes.size(); i++) {
                CompoundTag recipe = recipes.m_128728_(i);
                allForOne.add(new AllForOneEntry(recipe.m_128451_("Id"), recipe.m_128461_("Name"), strings(recipe, "Stock")));
            }
        copy = strings(tag, "MHC_Copy"); twice = strings(tag, "MHC_Twice");
        saigenFood = strings(tag, "MHC_SaigenFood"); skillActive = strings(tag, "MHC_SkillActive");
        if (owner instanceof Player player && tag.m_128441_("MHC_PlayerCap")) CapabilityRegistry.playerget(player).deserializeNBT(tag.m_128469_("MHC_PlayerCap"));
    }

    private static ListTag counts(List<StockEntry> entries) {
        ListTag list = new ListTag();
        for (StockEntry entry : entries) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Skill", entry.getSkill()); row.m_128405_("Count", entry.getCount());
            list.add(row);
        }
        return list;
    }

    private static List<StockEntry> counts(CompoundTag tag, String key) {
        List<StockEntry> out = new ArrayList<>();
        if (tag.m_128423_(key) instanceof ListTag list)
            for (int i = 0; i < list.size(); i++) out.add(new StockEntry(list.m_128728_(i).m_128461_("Skill"), list.m_128728_(i).m_128451_("Count")));
        return out;
    }

    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.m_129297_(value)));
        return list;
    }

    private static List<String> strings(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        if (tag.m_128423_(key) instanceof ListTag list) for (Tag value : list) out.add(value.m_7916_());
        return out;
    }
}
