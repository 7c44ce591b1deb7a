// Stand-in for the quirk mod's skill helpers: the quirk catalog, running-skill state, resource counters and the All For One touch.
package com.kujira.mhc.Math;

import com.kujira.mhc.entity.MHCEntity;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;

public final class SkillMath {
    private static final String GIVE = "\u4e0e\u3048\u308b", TAKE = "\u596a\u3046";
    private static final List<String> KOSEI = List.of(("random 13 airwalk aizawa allforone allmight amajiki aoyama ashido bakugo bane banjo bruce"
            + " bullet_laser byo byototsu centipeder chainsaw_man chimera compress dabi darkball deku deku_father deku_mother ectoplasm en"
            + " endeavor exless gangorca gashly gentle gil grantorino gunhead gyokasen hado hagakure hawks hidaika hisho hojo iida jiro juka"
            + " kamaitachi kaminari kendo kirishima koichi_mother kojin kojun kurogiri kyoko machia magune mineta mirio mirko mtlady muscular"
            + " nagant_villain nine oshidasu overhaul presentmic rappa recoverygirl ryoryoku ryukyu saibo samazu sato scan setsuno shigaraki"
            + " shindo shiozaki shirakumo shishido shoda shunpatsu sirnighteye slice sokotsu star tabe tenso tetsutetsu todoroki toga twice"
            + " ugo uraraka uwabami zoshoku").split(" "));

    private SkillMath() {}

    /** Every quirk id an entity can hold, plus "random" for the card that rolls one. */
    public static List<String> KoseiList() { return KOSEI; }

    /** The quirk in force: the All For One stock selection when one is chosen, otherwise the primary. */
    public static String getSkill(LivingEntity entity) {
        IEntityData data = CapabilityRegistry.get(entity);
        return data.getNowStockSkill().isEmpty() ? data.getSkill() : data.getNowStockSkill();
    }

    /** The move being run ("" when idle). */
    public static String getNowSkill(LivingEntity entity) { return CapabilityRegistry.get(entity).getNowSkill(); }

    /** The shared resource counter. */
    public static int getSkillCount(LivingEntity entity) { return getSkillCount(entity, ""); }

    public static int getSkillCount(LivingEntity entity, String key) {
        for (IEntityData.StockEntry entry : CapabilityRegistry.get(entity).getSkillCountEntries())
            if (entry.getSkill().equals(key)) return entry.getCount();
        return 0;
    }

    public static void setSkillCount(LivingEntity entity, int count) { setSkillCount(entity, "", count); }

    public static void setSkillCount(LivingEntity entity, String key, int count) {
        IEntityData data = CapabilityRegistry.get(entity);
        List<IEntityData.StockEntry> entries = new ArrayList<>(data.getSkillCountEntries());
        entries.removeIf(entry -> entry.getSkill().equals(key));
        entries.add(new IEntityData.StockEntry(key, count));
        data.setSkillCountEntries(entries);
    }

    /** Whether a toggled move or form (e.g. "Dragon") is switched on. */
    public static boolean isSkillActive(LivingEntity entity, String key) { return CapabilityRegistry.get(entity).getSkillActiveEntries().contains(key); }

    /** The entity that owns a summoned or bound NPC, found in any loaded level; null when it has none. */
    public static Entity getOwner(Entity entity) {
        UUID id = entity instanceof MHCEntity mob ? mob.getOwnerUUID() : null;
        MinecraftServer server = entity.m_20194_();
        if (id == null || server == null) return null;
        Entity owner = server.m_6846_().m_11259_(id);
        for (ServerLevel level : server.m_129785_()) if (owner == null) owner = level.m_8791_(id);
        return owner;
    }

    /** Stops the running move: no move, no held charge, no start or wait phase. */
    public static void RemoveSkill(LivingEntity entity) {
        IEntityData data = CapabilityRegistry.get(entity);
        data.setNowSkill("");
        data.setPressCount(0);
        entity.m_21195_(ModEffects.START);
        entity.m_21195_(ModEffects.WAIT);
    }

    /** Ends every toggled move; with forms, also the transformation effects. */
    public static void Disable(LivingEntity entity, boolean forms) {
        CapabilityRegistry.get(entity).setSkillActiveEntries(new ArrayList<>());
        if (forms) for (MobEffect form : List.of(ModEffects.SIZE, ModEffects.CHIMERA, ModEffects.TRANSFORM, ModEffects.KINNIKU,
                ModEffects.RIN, ModEffects.ACIDMAN, ModEffects.DARKSHADOW)) entity.m_21195_(form);
    }

    /** Puts the body back to normal size for the current quirk. */
    public static void ResetProps(LivingEntity entity) {
        CapabilityRegistry.get(entity).setScale(1f);
        entity.m_6210_();
    }

    /**
     * Touch actions on the entity in reach. A take stores one copy of the target's primary in the
     * actor's stock and leaves the target quirkless; a give moves one copy of the actor's give
     * selection into the target's stock and makes it the target's primary when it had none.
     */
    public static void TouchEffect(LivingEntity actor, String action, float reach) {
        if (!(Utils.raycastForEntity(actor.m_9236_(), actor, reach, true, 0.4f) instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof LivingEntity target)) return;
        IEntityData from = CapabilityRegistry.get(actor), to = CapabilityRegistry.get(target);
        if (TAKE.equals(action)) {
            String taken = to.getSkill();
            if (taken.isEmpty()) return;
            addStock(from, taken, 1);
            to.setSkill("");
        } else if (GIVE.equals(action)) {
            String given = from.getGiveSkill();
            if (given.isEmpty() || stock(from, given) <= 0) return;
            addStock(from, given, -1);
            addStock(to, given, 1);
            if (to.getSkill().isEmpty()) to.setSkill(given);
        }
    }

    private static int stock(IEntityData data, String skill) {
        for (IEntityData.StockEntry entry : data.getStockEntries()) if (entry.getSkill().equals(skill)) return entry.getCount();
        return 0;
    }

    private static void addStock(IEntityData data, String skill, int change) {
        int count = stock(data, skill) + change;
        List<IEntityData.StockEntry> entries = new ArrayList<>(data.getStockEntries());
        int at = -1;
        for (int i = 0; i < entries.size() && at < 0; i++) if (entries.get(i).getSkill().equals(skill)) at = i;
        if (at >= 0) entries.remove(at);
        if (count > 0) entries.add(at >= 0 ? at : entries.size(), new IEntityData.StockEntry(skill, count));
        data.setStockEntries(entries);
    }
}
