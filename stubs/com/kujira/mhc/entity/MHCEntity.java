// Stand-in for the quirk mod's NPC base: a pathfinding mob with a quirk and level in its data, an optional owner and a melee attack.
package com.kujira.mhc.entity;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.mixin.AfoLieutenantNativeAccess;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class MHCEntity extends PathfinderMob implements AfoLieutenantNativeAccess {
    /** Quirks of the named NPCs whose id does not end in the quirk id. */
    private static final Map<String, String> QUIRKS = Map.of("pro_eraserhead", "aizawa", "pro_ladynagant", "nagant_villain",
            "pro_thirteen", "13", "student_midoriya", "deku", "student_togata", "mirio", "rengo_dabi_ino", "dabi", "rengo_shigaraki_ino", "shigaraki");
    private static final List<String> MOB_QUIRKS = List.of("bakugo", "kirishima", "tetsutetsu", "mineta", "iida", "kaminari", "todoroki");
    private UUID ownerUUID;

    public MHCEntity(EntityType<? extends MHCEntity> type, Level level) {
        super(type, level);
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        if (id != null && id.m_135827_().equals("mhc")) {
            IEntityData data = CapabilityRegistry.get(this);
            String name = id.m_135815_(), suffix = name.substring(name.indexOf('_') + 1);
            boolean generic = name.equals("villan_mob");
            data.setSkill(generic ? MOB_QUIRKS.get(f_19796_.m_188503_(MOB_QUIRKS.size()))
                    : QUIRKS.getOrDefault(name, SkillMath.KoseiList().contains(suffix) && !suffix.equals("random") ? suffix : ""));
            data.setLevel(generic ? 1 + f_19796_.m_188503_(30) : name.startsWith("pro_") ? 60 : name.startsWith("student_") ? 25 : 45);
        }
    }

    /** The owner a summoned or bound NPC follows; null when it is independent. */
    public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public UUID mhcServerControl$persistedOwner() { return ownerUUID; }

    @Override
    public UUID mhcServerControl$syncedOwner() { return getOwnerUUID(); }

    /** Natural villain spawns need solid ground under an open block. */
    public static boolean checkVillainSpawnRules(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return level.m_6018_().isSolid(new BlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_())) && !level.m_6018_().isSolid(pos);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(2, new MeleeGoal());
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        if (ownerUUID != null) tag.m_128362_("OwnerUUID", ownerUUID);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        ownerUUID = tag.m_128403_("OwnerUUID") ? tag.m_128342_("OwnerUUID") : null;
    }

    /** Walks to the target and hits it with the attack-damage attribute once a second when in reach. */
    private final class MeleeGoal extends Goal {
        private int cooldown;

        MeleeGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

        @Override
        public boolean m_8036_() { return m_5448_() != null && m_5448_().m_6084_(); }

        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) return;
            if (cooldown > 0) cooldown--;
            if (m_20280_(target) > 4.0) m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0);
            else if (cooldown == 0) {
                m_21573_().m_26573_();
                target.m_6469_(m_269291_().m_269333_(MHCEntity.this), (float) m_21133_(Attributes.f_22281_));
                cooldown = 20;
            }
        }
    }
}
