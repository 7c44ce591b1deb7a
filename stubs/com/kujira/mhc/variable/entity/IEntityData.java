// Stand-in for the quirk mod's per-entity quirk data: primary and running skills, level, stock, All For One recipes and per-quirk lists.
package com.kujira.mhc.variable.entity;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public interface IEntityData {
    /** One stored quirk and how many copies of it are held. */
    final class StockEntry {
        private final String skill;
        private final int count;
        public StockEntry(String skill, int count) { this.skill = skill; this.count = count; }
        public String getSkill() { return skill; }
        public int getCount() { return count; }
    }

    /** One All For One custom slot: its slot id, display name and the stored quirks it combines. */
    final class AllForOneEntry {
        private final int id;
        private final String name;
        private final List<String> stockSkills;
        public AllForOneEntry(int id, String name, List<String> stockSkills) { this.id = id; this.name = name; this.stockSkills = stockSkills; }
        public int getOriginalSkillId() { return id; }
        public String getOriginalSkillName() { return name; }
        public List<String> getStockSkills() { return stockSkills; }
    }

    String getSkill();
    void setSkill(String skill);
    String getNowSkill();
    void setNowSkill(String skill);
    String getNowStockSkill();
    void setNowStockSkill(String skill);
    String getGiveSkill();
    void setGiveSkill(String skill);
    int getPressCount();
    void setPressCount(int count);
    int getLevel();
    void setLevel(int level);
    float getScale();
    void setScale(float scale);
    boolean isJoin();
    void setJoin(boolean join);
    void setPercent(int percent);
    void setGage(boolean gage);
    void setSaigen(String saigen);
    List<StockEntry> getStockEntries();
    void setStockEntries(List<StockEntry> entries);
    List<AllForOneEntry> getAllForOneEntries();
    void setAllForOneEntries(List<AllForOneEntry> entries);
    void setCopyEntries(List<String> entries);
    void setNowCopySkill(String skill);
    void setNowCopyScroll(int scroll);
    List<String> getTwiceEntries();
    void setTwiceEntries(List<String> entries);
    void setNowTwiceSkill(String skill);
    void setSaigenFoodEntries(List<String> entries);
    /** Resource counters per quirk; the key "" is the shared counter. */
    List<StockEntry> getSkillCountEntries();
    void setSkillCountEntries(List<StockEntry> entries);
    List<String> getSkillActiveEntries();
    void setSkillActiveEntries(List<String> entries);
    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag tag);
    /** Pushes the data to the entity's watchers. */
    void sync(LivingEntity entity);
}
