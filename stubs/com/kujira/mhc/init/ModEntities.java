// Stand-in for the quirk mod's entity registrations: its hero and villain NPC types under the mhc namespace.
package com.kujira.mhc.init;

import com.kujira.mhc.entity.HeroEntity;
import com.kujira.mhc.entity.MHCEntity;
import com.kujira.mhc.entity.VillanEntity;
import com.kujira.mhc.entity.Hero.Pro.Pro_MtLady;
import com.kujira.mhc.entity.Hero.Student.ClassA.Student_Iida;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ModEntities {
    private static final String PROS = "pro_allmight pro_ectoplasm pro_endeavor pro_eraserhead pro_exless pro_gangorca pro_gunhead pro_hawks"
            + " pro_ladynagant pro_mirko pro_presentmic pro_shishido pro_star pro_thirteen";
    private static final String STUDENTS = "student_amajiki student_aoyama student_ashido student_bakugo student_hado student_hagakure"
            + " student_kirishima student_midoriya student_mineta student_todoroki student_togata student_uraraka";
    private static final String VILLAINS = "nine_chimera nine_nine nine_slice rengo_compress rengo_dabi rengo_dabi_ino rengo_kurogiri"
            + " rengo_magune rengo_muscular rengo_mustard rengo_shigaraki rengo_shigaraki_ino rengo_spinner rengo_toga rengo_twice villan_doro villan_mob";
    private static boolean registered;

    private ModEntities() {}

    /** Registers every NPC type with its attributes and ground spawn rule; later calls do nothing. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : (PROS + " " + STUDENTS).split(" ")) add(id, HeroEntity::new);
        for (String id : VILLAINS.split(" ")) add(id, VillanEntity::new);
        add("pro_mtlady", Pro_MtLady::new);
        add("student_iida", Student_Iida::new);
        // Lunch Rush and Hatsume are support characters, neither hero nor villain NPCs.
        add("pro_lunchrush", MHCEntity::new);
        add("student_hatsume", MHCEntity::new);
        // The falling debris some quirks throw; it is a plain entity, not an NPC.
        BuiltInRegistries.f_256780_.register(new ResourceLocation("mhc", "falling_block"),
                EntityType.Builder.m_20704_(net.minecraft.world.entity.Entity::new, MobCategory.MISC).m_20699_(0.98f, 0.98f).m_20712_("mhc:falling_block"));
    }

    private static <T extends MHCEntity> void add(String id, EntityType.EntityFactory<T> factory) {
        EntityType<T> type = EntityType.Builder.m_20704_(factory, MobCategory.MONSTER).m_20699_(0.6f, 1.8f).m_20712_("mhc:" + id);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("mhc", id), type);
        LivingEntity.DEFAULT_ATTRIBUTES.put(type, Student_Iida.setAttributes());
        SpawnPlacements.m_21754_(type, SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, MHCEntity::checkVillainSpawnRules);
    }
}
