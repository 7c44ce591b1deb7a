/*
 * Lists and casts AFO combination techniques through a Brigadier branch and runs the delayed ones
 * each server tick. cast checks config, stock, aim, food and cooldown before paying any cost. It
 * then either acts at once (chain, binding, burst) or stores a Cast in CASTS, keyed by owner UUID,
 * for tick to finish. tick rechecks every stored cast. A gravity crush strikes once its delay
 * passes; a seeking blast moves toward its target until it hits or fizzles. CASTS is shared static
 * state, with one entry per owner and at most 128 entries.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.init.ModEffects;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.AfoTechniquePolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** AFO combination techniques cast through the techniques command and advanced each server tick. */
public final class AfoTechniques {
    /**
     * position is the blast's current point, starting at the caster's eye. expiry is 50 ticks and
     * strikeAt 12 ticks after the cast. at() returns a copy with only the position changed.
     */
    private record Cast(UUID owner, UUID target, String dimension,
            AfoTechniquePolicy.Technique technique, Vec3 position, long expiry, long strikeAt,
            float damage, double range) {
        Cast at(Vec3 next) {
            return new Cast(owner, target, dimension, technique, next, expiry, strikeAt, damage,
                    range);
        }
    }

    /**
     * Keying by owner UUID allows each player one stored cast. cast's in-flight check depends on
     * this.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final int MAX_CASTS = 128;

    private AfoTechniques() {}

    /**
     * The bare branch lists every technique; "cast <technique>" casts one by id.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("techniques")
                .executes(ctx -> AfoActions.command(ctx, player -> {
                    for (AfoTechniquePolicy.Technique technique : AfoTechniquePolicy.TECHNIQUES) {
                        List<String> missing = AfoTechniquePolicy.missing(technique,
                                AfoStock.owned(player));
                        MutableComponent line = Component.m_237113_(technique.id() + " | "
                                + String.join(" + ", technique.components()) + " | "
                                + technique.description()
                                + (missing.isEmpty() ? " [Cast]" : " Missing: "
                                + String.join(", ", missing)));
                        // Only lines with no missing components get a click action that runs the
                        // cast command.
                        if (missing.isEmpty()) {
                            line.m_130938_(style -> style.m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND,
                                    "/afo techniques cast " + technique.id())));
                        }
                        player.m_213846_(line);
                    }
                    return "Aim at a visible enemy before casting. These explicit techniques "
                            + "never destroy terrain.";
                }))
                .then(Commands.m_82127_("cast").then(Commands.m_82129_("technique",
                                StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                                AfoTechniquePolicy.TECHNIQUES.stream().map(
                                        AfoTechniquePolicy.Technique::id), builder))
                        .executes(ctx -> AfoActions.command(ctx, player -> cast(player,
                                StringArgumentType.getString(ctx, "technique"))))));
    }

    public static String cast(ServerPlayer player, String name) {
        // Every check below runs before cooldown and food are spent, so a failed check costs
        // nothing.
        AfoActions.requireIdle(player);
        if (!ServerConfig.AFO_TECHNIQUES_ENABLED.get()) {
            throw new IllegalStateException("Combination techniques are disabled.");
        }
        AfoTechniquePolicy.Technique technique = AfoTechniquePolicy.require(name);
        requireEnabled(technique);
        AfoTechniquePolicy.requireStock(technique, AfoStock.owned(player));
        // This check applies to every kind, including those that never store a cast.
        if (CASTS.containsKey(player.m_20148_())) throw new IllegalStateException(
                "Your previous technique is still in flight.");
        if (CASTS.size() >= MAX_CASTS) throw new IllegalStateException(
                "Too many active combination techniques; try again shortly.");
        double range = ServerConfig.AFO_TECHNIQUE_RANGE.get();
        // Repulsor burst range is capped at 6 blocks whatever the config says.
        if (technique.kind() == AfoTechniquePolicy.Kind.REPULSOR_BURST) range = Math.min(6.0, range);
        HitResult hit = Utils.raycastForEntity(player.m_9236_(), player, (float) range, true, 0.4f);
        // Distance is compared squared: with range 6 the limit is 36.
        if (!(hit instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof LivingEntity target)
                || !AfoActions.legalTarget(player, target)
                || player.m_20280_(target) > range * range
                || !AfoActions.visible(player, player.m_146892_(), target.m_146892_())) {
            throw new IllegalStateException("Aim at a living, non-allied target within range "
                    + "and line of sight. Server PvP rules apply.");
        }
        AfoActions.requireFood(player, ServerConfig.AFO_TECHNIQUE_FOOD_COST.get());
        String key = "mhc_server_control:technique/" + technique.id();
        AfoCooldowns.requireReady(player, key);
        int cooldown = CombatBalance.customAfoCooldown(player,
                ServerConfig.AFO_TECHNIQUE_COOLDOWN.get());
        AfoCooldowns.start(player, key, cooldown);
        AfoActions.consumeFood(player, ServerConfig.AFO_TECHNIQUE_FOOD_COST.get());
        // power is 1 plus the non-negative attribute value over 9; an attribute of 9 gives 2.0.
        // The product is clamped to Float.MAX_VALUE before narrowing, so it never becomes
        // infinity.
        double power = 1.0 + Math.max(0.0, player.m_21133_(Attributes.f_22281_)) / 9.0;
        float damage = CombatBalance.customAfoDamage(player, (float) Math.min(Float.MAX_VALUE,
                ServerConfig.AFO_TECHNIQUE_DAMAGE.get() * power));
        // tick reads the same level clock, so expiry and strikeAt stay comparable.
        long now = player.f_8924_.m_129783_().m_46467_();
        Cast cast = new Cast(player.m_20148_(), target.m_20148_(),
                player.m_9236_().m_46472_().m_135782_().toString(), technique,
                player.m_146892_(), now + 50L, now + 12L, damage, range);
        switch (technique.kind()) {
            // A seeking blast deals no damage here; tick moves it and hits on arrival.
            case SEEKING_BLAST -> CASTS.put(player.m_20148_(), cast);
            case GRAVITY_CRUSH -> {
                // Gravity crush deals 25% now. The pull is the horizontal direction toward the
                // caster, scaled to 0.8, plus 0.15 upward. It is skipped if claim protection
                // covers the landing block. The remaining 75% is queued only when this first hit
                // lands.
                if (hurt(player, target, damage * 0.25f)) {
                    Vec3 delta = player.m_20182_().m_82546_(target.m_20182_());
                    Vec3 pull = new Vec3(delta.f_82479_, 0.0, delta.f_82481_).m_82541_().m_82490_(0.8)
                            .m_82520_(0.0, 0.15, 0.0);
                    if (!ClaimProtection.blocksAt(player, target,
                            BlockPos.m_274446_(target.m_20182_().m_82549_(pull)))) {
                        target.m_20256_(target.m_20184_().m_82549_(pull));
                    }
                    target.f_19864_ = true;
                    CASTS.put(player.m_20148_(), cast);
                }
            }
            case CHAIN_STORM -> chain(player, target, damage);
            case BINDING_SURGE -> {
                if (hurt(player, target, damage)) {
                    // Applies the effect for 40 ticks at amplifier 3, only if the hit landed.
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 3), player);
                    line(player.m_284548_(), player.m_146892_(), target.m_146892_());
                }
            }
            case REPULSOR_BURST -> burst(player, damage, range);
            default -> { }
        }
        // The cooldown is in ticks, so 100 reads as "5.0 seconds".
        return "Cast " + technique.id() + ". Cooldown: " + cooldown / 20.0 + " seconds.";
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy because tick(server, cast) removes and replaces entries. A failing cast
        // is dropped and logged without stopping the others.
        for (Cast cast : List.copyOf(CASTS.values())) {
            try {
                tick(server, cast);
            } catch (RuntimeException failure) {
                CASTS.remove(cast.owner);
                LogUtils.getLogger().error("Stopped AFO technique {} for {}",
                        cast.technique.id(), cast.owner, failure);
            }
        }
    }

    private static void tick(MinecraftServer server, Cast cast) {
        ServerPlayer owner = server.m_6846_().m_11259_(cast.owner);
        // Any failed condition drops the cast silently, and food and cooldown are not returned.
        if (owner == null || !AfoStock.enabled() || !ServerConfig.AFO_TECHNIQUES_ENABLED.get()
                || !"allforone".equals(MhcBridge.skill(owner)) || owner.m_5833_()
                || owner.m_21023_(ModEffects.DISABLE) || owner.getPersistentData().m_128471_("NoSkill")
                || AfoModes.hasUnsafeForm(owner)
                || !AfoTechniquePolicy.active(server.m_129783_().m_46467_(), cast.expiry,
                cast.dimension.equals(owner.m_9236_().m_46472_().m_135782_().toString()),
                owner.m_6084_(), AfoTechniquePolicy.missing(cast.technique,
                        AfoStock.owned(owner)).isEmpty())) {
            CASTS.remove(cast.owner);
            return;
        }
        // The target is looked up by UUID in the owner's current level. It must still be legal and
        // within the range saved at cast time.
        Entity found = owner.m_284548_().m_8791_(cast.target);
        if (!(found instanceof LivingEntity target) || !AfoActions.legalTarget(owner, target)
                || owner.m_20280_(target) > cast.range * cast.range) {
            CASTS.remove(cast.owner);
            return;
        }
        if (cast.technique.kind() == AfoTechniquePolicy.Kind.GRAVITY_CRUSH) {
            // Until strikeAt the crush waits. It is removed before striking, so it strikes at most
            // once, and only within 5 blocks (25 squared) and line of sight.
            if (server.m_129783_().m_46467_() < cast.strikeAt) return;
            CASTS.remove(cast.owner);
            if (owner.m_20280_(target) <= 25.0 && AfoActions.visible(owner,
                    owner.m_146892_(), target.m_146892_())
                    && hurt(owner, target, cast.damage * 0.75f)) {
                owner.m_284548_().m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                        target.m_20186_() + 1.0, target.m_20189_(), 20, 0.4, 0.6, 0.4, 0.15);
            }
            return;
        }
        // The blast aims at the target's bounding-box centre and moves at most 1.1 per tick. From
        // 3.0 away it travels 1.1, then 1.1 more, then hits from 0.8 on the third tick, assuming
        // the target stays still.
        Vec3 aim = target.m_20191_().m_82399_();
        Vec3 delta = aim.m_82546_(cast.position);
        double distance = delta.m_82553_();
        Vec3 next = cast.position.m_82549_(delta.m_82541_().m_82490_(Math.min(1.1, distance)));
        // Both the current and next points must pass these level checks and have line of sight
        // between them, or the blast fizzles.
        if (!owner.m_284548_().m_46805_(BlockPos.m_274446_(cast.position))
                || !owner.m_284548_().m_46805_(BlockPos.m_274446_(next))
                || !AfoActions.visible(owner, cast.position, next)) {
            CASTS.remove(cast.owner);
            return;
        }
        line(owner.m_284548_(), cast.position, next);
        // Within 1.1 the blast ends this tick; the hit is applied only if the target still takes
        // the damage.
        if (distance <= 1.1) {
            CASTS.remove(cast.owner);
            if (hurt(owner, target, cast.damage)) {
                owner.m_284548_().m_8767_(ParticleTypes.f_123813_, next.f_82479_, next.f_82480_, next.f_82481_,
                        1, 0, 0, 0, 0);
            }
        } else {
            CASTS.put(cast.owner, cast.at(next));
        }
    }

    /**
     * Strikes up to 4 hops, scaling damage by chainMultiplier(hop), and stops when a hit fails.
     * Each hop picks the nearest unstruck legal entity within 6 blocks of the last victim (36
     * squared). That entity must be within the configured range of the caster and visible from the
     * last victim. Ties are broken by UUID string, so the choice is deterministic.
     */
    private static void chain(ServerPlayer owner, LivingEntity first, float damage) {
        Set<UUID> struck = new HashSet<>();
        LivingEntity previous = owner;
        LivingEntity target = first;
        // Visibility is checked from the previous link, which is the caster on the first hop.
        for (int hop = 0; hop < 4 && target != null && AfoActions.legalTarget(owner, target)
                && AfoActions.visible(owner, previous.m_146892_(), target.m_146892_());
                hop++) {
            struck.add(target.m_20148_());
            line(owner.m_284548_(), previous.m_146892_(), target.m_146892_());
            if (!hurt(owner, target, (float) (damage * AfoTechniquePolicy.chainMultiplier(hop)))) break;
            previous = target;
            LivingEntity origin = target;
            target = owner.m_284548_().m_6443_(LivingEntity.class,
                            origin.m_20191_().m_82400_(6.0), candidate -> !struck.contains(candidate.m_20148_())
                            && AfoActions.legalTarget(owner, candidate)
                            && candidate.m_20280_(origin) <= 36.0
                            && candidate.m_20280_(owner)
                            <= ServerConfig.AFO_TECHNIQUE_RANGE.get()
                            * ServerConfig.AFO_TECHNIQUE_RANGE.get()
                            && AfoActions.visible(owner, origin.m_146892_(),
                            candidate.m_146892_())).stream().min(Comparator
                            .comparingDouble((LivingEntity e) -> e.m_20280_(origin))
                            .thenComparing(e -> e.m_20148_().toString())).orElse(null);
        }
    }

    /**
     * Kinds at enum position 3 or later also need the expansion switch, so reordering
     * AfoTechniquePolicy.Kind changes which techniques are gated.
     */
    static void requireEnabled(AfoTechniquePolicy.Technique technique) {
        if (!ServerConfig.AFO_TECHNIQUES_ENABLED.get()
                || (technique.kind().ordinal() >= 3
                        && !ServerConfig.EXPANSION.techniques.get())) {
            throw new IllegalStateException("This combination is disabled by the server.");
        }
    }

    /**
     * Hits legal, visible entities in front of the caster. A dot product of at least 0.5 with the
     * facing means within 60 degrees. Only the 6 nearest are hit, with ties broken by UUID. Each
     * takes 75% damage and a horizontal push away, unless claim protection covers the landing
     * block.
     */
    private static void burst(ServerPlayer owner, float damage, double range) {
        Vec3 facing = owner.m_20154_();
        List<LivingEntity> victims = owner.m_284548_().m_6443_(LivingEntity.class,
                        owner.m_20191_().m_82400_(range), candidate -> AfoActions.legalTarget(owner, candidate)
                        && owner.m_20280_(candidate) <= range * range
                        && candidate.m_146892_().m_82546_(owner.m_146892_()).m_82541_()
                        .m_82526_(facing) >= 0.5
                        && AfoActions.visible(owner, owner.m_146892_(),
                        candidate.m_146892_())).stream().sorted(Comparator
                        .comparingDouble((LivingEntity e) -> owner.m_20280_(e))
                        .thenComparing(Entity::m_20148_)).limit(6).toList();
        for (LivingEntity target : victims) {
            if (hurt(owner, target, damage * 0.75f)) {
                Vec3 away = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                        .m_82541_().m_82490_(0.8).m_82520_(0.0, 0.15, 0.0);
                if (!ClaimProtection.blocksAt(owner, target, BlockPos.m_274446_(
                        target.m_20182_().m_82549_(away)))) {
                    target.m_20256_(target.m_20184_().m_82549_(away));
                }
                target.f_19864_ = true;
                line(owner.m_284548_(), owner.m_146892_(), target.m_146892_());
            }
        }
    }

    /**
     * Legality is rechecked and non-positive damage is skipped. The result tells callers whether
     * knockback, effects or particles should follow.
     */
    private static boolean hurt(ServerPlayer owner, LivingEntity target, float damage) {
        return AfoActions.legalTarget(owner, target) && damage > 0.0f
                && target.m_6469_(owner.m_269291_().m_269075_(owner), damage);
    }

    /**
     * Draws about two particles per block, at least 1 and at most 48 steps. The inclusive loop
     * adds one more particle, so a 3.0 line takes 6 steps and 7 particles.
     */
    private static void line(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        int steps = Math.min(48, Math.max(1, (int) Math.ceil(delta.m_82553_() * 2)));
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = from.m_82549_(delta.m_82490_(i / (double) steps));
            level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.03, 0.03,
                    0.03, 0.0);
        }
    }

    /**
     * Dropping an entry cancels any pending blast or crush for that player without a refund.
     */
    public static void clear(UUID player) { CASTS.remove(player); }
    public static void clearAll() { CASTS.clear(); }
    static boolean inFlight(ServerPlayer player) { return CASTS.containsKey(player.m_20148_()); }
}
