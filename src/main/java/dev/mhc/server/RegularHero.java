/*
 * Defines a hero NPC whose combat role and outfit flag are kept in synced entity data, so clients
 * see what the server sets. On its first server-side addition to a world, it rolls a level and a
 * quirk from the server config, stores both in the capability data and scales max health. A
 * persistent-data flag keeps this roll from repeating on later loads. The role is re-derived from
 * the stored skill on add and every 20 ticks. A RegularHeroTactics goal at priority 0 drops
 * unreachable targets and runs retreats, and its ignore window filters target assignments.
 */
package dev.mhc.server;

import com.kujira.mhc.entity.HeroEntity;
import com.kujira.mhc.variable.CapabilityRegistry;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class RegularHero extends HeroEntity {

    public enum Role {GENERALIST, VANGUARD, DEFENDER, STRIKER, RANGED}

    /**
     * The role is stored as its ordinal so it can travel in an integer data slot.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.m_135353_(RegularHero.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> OUTFIT =
            SynchedEntityData.m_135353_(RegularHero.class, EntityDataSerializers.f_135035_);
    private RegularHeroTactics tactics;
    private static final String INITIALIZED = "mhc_server_control:regular_hero_initialized";

    public RegularHero(EntityType<? extends RegularHero> type, Level level) {
        super((EntityType) type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The defaults are role ordinal 0 (GENERALIST) and outfit off, until refreshRole runs on
        // the server.
        f_19804_.m_135372_(ROLE, 0);
        f_19804_.m_135372_(OUTFIT, false);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Kept in a field so tick and target assignment can reach it; it stays null until goals
        // are registered, which the null checks below allow for.
        tactics = new RegularHeroTactics(this);
        f_21345_.m_25352_(0, tactics);
    }

    public Role role() {
        int value = f_19804_.m_135370_(ROLE);
        // An ordinal outside the enum, such as 7, falls back to GENERALIST instead of throwing.
        return value >= 0 && value < Role.values().length ? Role.values()[value] : Role.GENERALIST;
    }

    public boolean outfit() {
        return f_19804_.m_135370_(OUTFIT);
    }

    void refreshRole() {
        var skill = CapabilityRegistry.get(this).getSkill();
        // Any skill not listed here, including an empty one, maps to GENERALIST.
        Role wanted = switch (skill) {
            case "iida" -> Role.VANGUARD;
            case "kirishima" -> Role.DEFENDER;
            case "bakugo" -> Role.STRIKER;
            case "aoyama" -> Role.RANGED;
            default -> Role.GENERALIST;
        };
        f_19804_.m_135381_(ROLE, wanted.ordinal());
        // Outfit is on only while NPC spawns are enabled and the outfit-variants option is set, so
        // a config change reaches live heroes within 20 ticks.
        f_19804_.m_135381_(OUTFIT, NpcSpawns.enabled() && ServerConfig.NPC.outfitVariants.get());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            // Every 20 ticks, role and outfit follow skill or config changes without being
            // rechecked on every tick.
            if (f_19797_ % 20 == 0) {
                refreshRole();
            }
            if (tactics != null) {
                tactics.tickTarget();
            }
        }
    }

    @Override
    public void m_6710_(LivingEntity target) {
        // Assignments of the currently ignored target are dropped, while clearing with null always
        // passes because ignored requires a non-null target.
        if (tactics == null || !tactics.ignored(target)) {
            super.m_6710_(target);
        }
    }

    @Override
    public void onAddedToWorld() {
        // The persistent flag makes the roll happen once per entity; later loads go straight to
        // refreshRole.
        if (!m_9236_().f_46443_ && !getPersistentData().m_128471_(INITIALIZED)) {
            var config = ServerConfig.NPC;
            var data = CapabilityRegistry.get(this);
            int min = config.minimumLevel.get();
            // If the configured maximum is below the minimum, both collapse to the minimum: min 5
            // and max 3 give level 5.
            int max = Math.max(min, config.maximumLevel.get());
            int level = min + f_19796_.m_188503_(max - min + 1);
            // Only configured quirks that the catalog contains are candidates; with none, the
            // skill is set to an empty string.
            var quirks = config.regularQuirks.get().stream()
                    .filter(MhcBridge.catalog()::contains)
                    .toList();
            data.setLevel(level);
            data.setSkill(quirks.isEmpty() ? "" : quirks.get(f_19796_.m_188503_(quirks.size())));
            // Base max health is 30 plus 10 per level, so level 5 gives 80, and health is then
            // filled to that maximum.
            m_21051_(Attributes.f_22276_).m_22100_(30 + level * 10);
            m_21153_(m_21233_());
            getPersistentData().m_128379_(INITIALIZED, true);
        }
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) {
            refreshRole();
        }
    }
}
