/*
 * Keeps a per-server roster of NPC mobs that an All For One player has claimed as lieutenants,
 * with each claim stored as one compound under DATA in the mob's persistent data. Player commands
 * (claim, order, focus, release, list) check the player and the mob, rewrite that record, and
 * clear the mob's target and path. Forge event handlers add two AI goals when a managed mob joins
 * or ticks, and they veto targets, attacks and hurts that canAttack rejects. A lieutenant acts
 * only if eligibilityProblem finds nothing and its UUID is in the roster's cached active set. That
 * set is rebuilt whenever the cached tick stamp differs from the server's, and every membership or
 * order change forces a rebuild by resetting the stamp to Integer.MIN_VALUE.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.variable.CapabilityRegistry;

import dev.mhc.server.core.LieutenantPolicy;
import dev.mhc.server.mixin.AfoLieutenantNativeAccess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded All For One NPC lieutenants. They are user-controlled servants only while their owner is a valid, online All For One user. */
@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class AfoLieutenants {
    /**
     * Persistent-data key of the claim compound; its presence is what makes a supported mob
     * managed.
     */
    private static final String DATA = "mhc_server_control:lieutenant";
    /**
     * Flag set on claim and on release, so a mob stays out of reputation counting even after its
     * claim is removed.
     */
    private static final String NO_REPUTATION = "mhc_server_control:lieutenant_no_reputation";
    /**
     * Half-width in blocks of the square around the mob that must be loaded before it paths: 16 on
     * each side, a 33-block span.
     */
    private static final int LOCAL_PATH_MARGIN = 16;
    /**
     * Longest leg, in blocks, of one follow path; farther owners are approached in 12-block hops.
     */
    private static final double FOLLOW_PATH_STEP = 12.0D;
    /**
     * Keyed weakly by server so a stopped server's roster can be collected; the stopped handler
     * also removes it explicitly.
     */
    private static final Map<MinecraftServer, Roster> ROSTERS = new WeakHashMap<>();

    /**
     * Read-only row returned by list for one of the player's loaded lieutenants.
     */
    public record Description(UUID id, String name, LieutenantPolicy.Order order, boolean active, String quirk,
                              String status, String dimension) {}
    /**
     * Per-server cache of which managed mobs are loaded and which of them currently hold an active
     * slot.
     */
    private static final class Roster {
        /**
         * Weak references, so an entity that is not released through this class can still be
         * collected; dead entries are pruned in loaded().
         */
        final Map<UUID, WeakReference<Mob>> loaded = new HashMap<>();
        /**
         * Server tick value for which active was computed; Integer.MIN_VALUE forces a rebuild on
         * the next active() call.
         */
        int tick = Integer.MIN_VALUE;
        /**
         * UUIDs allowed to act, as chosen by LieutenantPolicy.active; empty until the first
         * rebuild.
         */
        Set<UUID> active = Set.of();
    }

    private AfoLieutenants() {}

    /**
     * Both the AFO stock feature and the lieutenant config switch must be on; nearly every public
     * entry point and goal checks this first.
     */
    public static boolean enabled() {
        return AfoStock.enabled() && ServerConfig.AFO_LIEUTENANTS_ENABLED.get();
    }
    /**
     * Only Mobs whose registry id LieutenantPolicy accepts can ever be claimed or treated as
     * managed.
     */
    private static boolean supported(Entity entity) {
        return entity instanceof Mob && LieutenantPolicy.supported(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
    }
    /**
     * Managed means a supported mob carrying the DATA compound, whether or not its recorded owner
     * is still valid.
     */
    public static boolean isManaged(Entity entity) { return supported(entity) && entity.getPersistentData().m_128441_(DATA); }
    private static CompoundTag record(Entity entity) { return entity.getPersistentData().m_128469_(DATA); }
    /**
     * Returns null for unmanaged mobs or records missing either UUID, so every ownership test
     * downstream fails closed.
     */
    public static UUID owner(Entity entity) {
        if (!isManaged(entity)) return null;
        CompoundTag tag = record(entity);
        if (!tag.m_128403_("owner") || !tag.m_128403_("entity")) return null;
        // The live entity UUID is passed alongside the recorded one; the owner is whatever
        // boundOwner yields from these four values, and an empty result makes the lieutenant
        // ownerless.
        return LieutenantPolicy.boundOwner(entity.m_20148_(), tag.m_128342_("entity"), tag.m_128342_("owner"), tag.m_128461_("order")).orElse(null);
    }
    public static boolean isOwnedBy(ServerPlayer player, Entity entity) {
        if (!enabled()) return false;
        Entity actor = origin(entity);
        return actor != null && player.m_20148_().equals(owner(actor));
    }
    /**
     * An unrecognised order string falls back to FOLLOW instead of failing.
     */
    private static LieutenantPolicy.Order order(Entity entity) {
        try { return LieutenantPolicy.Order.valueOf(record(entity).m_128461_("order")); }
        catch (IllegalArgumentException ignored) { return LieutenantPolicy.Order.FOLLOW; }
    }
    /**
     * Null when there is no valid owner, no server, or the owner's UUID is not found among the
     * server's players.
     */
    private static ServerPlayer onlineOwner(Mob mob) {
        UUID id = owner(mob);
        return id == null || mob.m_20194_() == null ? null : mob.m_20194_().m_6846_().m_11259_(id);
    }
    /**
     * FOLLOW, DEFEND, FOCUS and RETREAT anchor on the owner; only GUARD anchors on the stored
     * block position, unpacked from a long and centred on that block.
     */
    private static Vec3 anchor(Mob mob, ServerPlayer owner) {
        if (order(mob) != LieutenantPolicy.Order.GUARD) return owner.m_20182_();
        return Vec3.m_82512_(BlockPos.m_122022_(record(mob).m_128454_("guard")));
    }
    /**
     * Squared so it can be compared directly with squared distances; for example, a range of 24
     * gives 576.
     */
    private static double rangeSquared() { return ServerConfig.AFO_LIEUTENANT_RANGE.get() * ServerConfig.AFO_LIEUTENANT_RANGE.get(); }
    private static boolean pathRegionLoaded(Mob mob) {
        BlockPos pos = mob.m_20183_();
        return mob.m_9236_().m_46832_(pos.m_7918_(-LOCAL_PATH_MARGIN, 0, -LOCAL_PATH_MARGIN),
                pos.m_7918_(LOCAL_PATH_MARGIN, 0, LOCAL_PATH_MARGIN));
    }
    private static boolean eligible(Mob mob) {
        return eligibilityProblem(mob) == null;
    }
    /**
     * Checks run from cheapest to costliest and the first failure is returned as the status text;
     * null means eligible. The order of the later range checks matters, because the dimension
     * mismatch must be reported before the range verdict.
     */
    private static String eligibilityProblem(Mob mob) {
        if (!enabled()) return "Disabled in config";
        if (!mob.m_6084_() || mob.m_213877_()) return "NPC unavailable";
        if (owner(mob) == null) return "Invalid ownership record";
        ServerPlayer owner = onlineOwner(mob);
        if (owner == null) return "Owner offline";
        if (!owner.m_6084_() || owner.m_5833_()) return "Owner not playing";
        if (owner.m_9236_() != mob.m_9236_()) return "Owner in another dimension";
        // Losing the All For One skill suspends the lieutenant without deleting its record, so it
        // resumes if the skill returns.
        if (!MhcBridge.skill(owner).equals("allforone")) return "Owner no longer has AFO";
        if (mob.m_21525_()) return "NPC AI disabled";
        if (mob.m_20159_() || mob.m_20160_()) return "NPC mounted";
        if (hasNativeOwner(mob)) return "NPC now has a native owner";
        double range = rangeSquared();
        // The recorded dimension is rewritten on claim and on every order, so a mob carried
        // elsewhere stays suspended until it is ordered again.
        boolean ownerDimension = record(mob).m_128461_("dimension").equals(mob.m_9236_().m_46472_().m_135782_().toString());
        boolean ownerInRange = mob.m_20280_(owner) <= range;
        boolean guardInRange = anchor(mob, owner).m_82557_(mob.m_20182_()) <= range;
        if (!ownerDimension) return "NPC outside its recorded dimension";
        // LieutenantPolicy decides from the order which of the owner and guard distances must be
        // within range.
        if (!LieutenantPolicy.withinActivityBounds(order(mob), ownerDimension, ownerInRange, guardInRange)) return "Owner or guard position out of range";
        if (!pathRegionLoaded(mob)) return "Nearby path chunks are not loaded";
        return null;
    }
    /**
     * Extends eligibilityProblem with roster and order details; only FOLLOW and GUARD reach the
     * distance text at the end, since the other orders return earlier.
     */
    public static String status(Mob mob) {
        String problem = eligibilityProblem(mob);
        if (problem != null) return problem;
        if (!active(mob)) return "Waiting for an active roster slot";
        if (order(mob) == LieutenantPolicy.Order.RETREAT) return "Retreating to owner; attacks suppressed";
        if (order(mob) == LieutenantPolicy.Order.FOCUS) return record(mob).m_128454_("focusUntil") > mob.m_9236_().m_46467_() ? "Focusing a permitted visible target" : "Focus expired; defending owner";
        if (order(mob) == LieutenantPolicy.Order.DEFEND) return "Defending owner only";
        if (mob.m_5448_() != null) return "Defending";
        ServerPlayer owner = onlineOwner(mob);

        // Reads the flag the move goal left on its last path attempt.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof OrdersMoveGoal move && move.noPath) return "No path; retrying";
        }

        // Stop radii are squared: 9.0 is 3 blocks from the owner, 2.25 is 1.5 blocks from the
        // guard point, matching the move goal's thresholds for these two orders.
        double stop = order(mob) == LieutenantPolicy.Order.FOLLOW ? 9.0D : 2.25D;
        if (mob.m_20182_().m_82557_(anchor(mob, owner)) <= stop)
            return order(mob) == LieutenantPolicy.Order.FOLLOW ? "At owner's side" : "Holding guard position";
        return order(mob) == LieutenantPolicy.Order.FOLLOW ? "Following owner" : "Returning to guard position";
    }

    /**
     * Picks where the move goal paths to: the guard point itself, or a point at most
     * FOLLOW_PATH_STEP toward the owner.
     */
    private static Vec3 movementDestination(Mob mob, ServerPlayer owner) {
        Vec3 anchor = anchor(mob, owner);
        if (order(mob) == LieutenantPolicy.Order.GUARD) return anchor;
        Vec3 toward = anchor.m_82546_(mob.m_20182_());
        double lengthSquared = toward.m_82556_();
        // Owners within 12 blocks, a squared distance of 144, are targeted directly.
        if (lengthSquared <= FOLLOW_PATH_STEP * FOLLOW_PATH_STEP) return anchor;
        // Scales the offset down to 12 blocks; for an owner 30 blocks away the factor is 12/30 =
        // 0.4, giving a waypoint 12 blocks along the line.
        return mob.m_20182_().m_82549_(toward.m_82490_(FOLLOW_PATH_STEP / Math.sqrt(lengthSquared)));
    }

    private static Roster roster(MinecraftServer server) { return ROSTERS.computeIfAbsent(server, ignored -> new Roster()); }

    /**
     * Returns the live managed mobs and, in the same pass, drops entries whose mob was collected,
     * removed or released.
     */
    private static List<Mob> loaded(MinecraftServer server) {
        Roster roster = roster(server);
        ArrayList<Mob> result = new ArrayList<>();
        roster.loaded.entrySet().removeIf(entry -> {
            Mob mob = entry.getValue().get();
            if (mob == null || mob.m_213877_() || !isManaged(mob)) return true;
            result.add(mob);
            return false;
        });
        return result;
    }

    /**
     * Ineligible mobs are never active. Otherwise, the first call in a new tick rebuilds the set
     * for every loaded lieutenant, so slots are shared across all owners and capped by
     * AFO_LIEUTENANT_MAX_ACTIVE.
     */
    private static boolean active(Mob mob) {
        MinecraftServer server = mob.m_20194_();
        if (server == null || !eligible(mob)) return false;
        Roster roster = roster(server);
        if (roster.tick != server.m_129921_()) {
            List<LieutenantPolicy.Candidate> candidates = loaded(server).stream()
                    .map(candidate -> new LieutenantPolicy.Candidate(candidate.m_20148_(), owner(candidate), eligible(candidate))).toList();
            // Eligibility is passed per candidate so the policy can choose among eligible mobs
            // only; which ones win is decided there.
            roster.active = LieutenantPolicy.active(candidates, ServerConfig.AFO_LIEUTENANT_MAX_ACTIVE.get());
            roster.tick = server.m_129921_();
        }
        return roster.active.contains(mob.m_20148_());
    }
    /**
     * Safe to call every tick: it registers the mob in the roster and adds both goals only once,
     * using the target goal as the marker.
     */
    private static void install(Mob mob) {
        if (!enabled() || mob.m_9236_().f_46443_ || !isManaged(mob)) return;
        observe(mob);
        // The move goal is not checked separately, because the two goals are always added and
        // removed together.
        boolean already = mob.f_21346_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof OrdersTargetGoal);
        if (already) return;
        mob.f_21346_.m_25352_(-1, new OrdersTargetGoal(mob));
        mob.f_21345_.m_25352_(-1, new OrdersMoveGoal(mob));
    }

    /**
     * Re-registering the same instance keeps the cache; a new UUID or a different instance under
     * the same UUID invalidates it.
     */
    private static void observe(Mob mob) {
        Roster roster = roster(mob.m_20194_());
        WeakReference<Mob> previous = roster.loaded.put(mob.m_20148_(), new WeakReference<>(mob));
        if (previous == null || previous.get() != mob) roster.tick = Integer.MIN_VALUE;
    }

    /** True when the entity already records an owner of its own; lieutenant data is not inspected. */
    public static boolean hasNativeOwner(Entity entity) {
        // The mixin accessor covers owner fields that OwnableEntity does not expose, and the key
        // scan catches owners recorded by other mods in persistent data.
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        if (entity instanceof AfoLieutenantNativeAccess access
                && (access.mhcServerControl$persistedOwner() != null || access.mhcServerControl$syncedOwner() != null)) return true;
        CompoundTag tag = entity.getPersistentData();
        for (String key : List.of("OWNER_UUID", "Owner", "OwnerUUID", "ownerUUID", "owner"))
            if (tag.m_128441_(key)) return true;
        return false;
    }

    /**
     * Managed, previously released and natively owned mobs are all excluded.
     */
    public static boolean excludedFromReputation(Entity entity) {
        return isManaged(entity) || entity.getPersistentData().m_128471_(NO_REPUTATION) || hasNativeOwner(entity);
    }

    private static void excludeFromReputation(Entity entity) {
        entity.getPersistentData().m_128379_(NO_REPUTATION, true);
    }

    /**
     * Fails loudly when the mixin is not applied, because hasNativeOwner alone could then miss an
     * owner and allow a double claim.
     */
    private static boolean nativeOwned(Mob mob) {
        if (!(mob instanceof AfoLieutenantNativeAccess)) throw new IllegalStateException("Native NPC ownership access is unavailable.");
        return hasNativeOwner(mob);
    }
    /**
     * Preconditions for claiming; each failure throws with a message meant for the player, and
     * nothing is written until claim has passed all of them.
     */
    private static Mob requireEligible(Entity entity) {
        if (!supported(entity)) throw new IllegalArgumentException("Only existing mhc:villan_mob NPCs are supported.");
        Mob mob = (Mob) entity;
        if (!mob.m_6084_() || mob.m_213877_() || mob.m_21525_() || mob.m_20159_() || mob.m_20160_() || mob.m_21523_())
            throw new IllegalStateException("The NPC must be alive, independent, unleashed and able to use AI.");
        if (isManaged(mob) || nativeOwned(mob)) throw new IllegalStateException("This NPC is already owned or reserved.");
        // Mobs flagged with Twice or a positive Twice_Num are rejected as summoned copies.
        if (mob.getPersistentData().m_128471_("Twice") || mob.getPersistentData().m_128459_("Twice_Num") > 0D)
            throw new IllegalStateException("Summoned copies cannot be recruited.");
        requireIdle(mob);
        return mob;
    }
    /**
     * A mob that is mid-ability or in an unsafe form cannot be claimed, released, or given a
     * movement order.
     */
    private static void requireIdle(Mob mob) {
        if (!SkillMath.getNowSkill(mob).isEmpty() || AfoModes.hasUnsafeForm(mob))
            throw new IllegalStateException("Wait for the NPC to finish its ability and leave its form first.");
    }
    /**
     * Package-private so other command code can apply the same owner check.
     */
    static void requireOwnerReady(ServerPlayer player) {
        if (!enabled()) throw new IllegalStateException("NPC lieutenants are disabled in the server config.");
        if (!player.m_6084_() || player.m_5833_() || !MhcBridge.skill(player).equals("allforone"))
            throw new IllegalStateException("The owner must be an alive All For One player.");
    }
    /**
     * Claim order is owner, mob, claim protection, then distance and sight; the record starts as
     * FOLLOW with the guard point set to where the mob stands.
     */
    public static void claim(ServerPlayer player, Entity entity) {
        requireOwnerReady(player); Mob mob = requireEligible(entity);
        if (ClaimProtection.blocks(player, mob)) throw new IllegalStateException("Recruitment denied by claim/safe-area protection.");
        // 64 is the squared distance, so the limit is 8 blocks, as the message says.
        if (mob.m_9236_() != player.m_9236_() || mob.m_20280_(player) > 64D || !player.m_142582_(mob))
            throw new IllegalStateException("The owner must be within 8 blocks and see the NPC.");
        CompoundTag tag = new CompoundTag(); tag.m_128362_("owner", player.m_20148_()); tag.m_128362_("entity", mob.m_20148_());
        tag.m_128359_("order", LieutenantPolicy.Order.FOLLOW.name()); tag.m_128359_("dimension", mob.m_9236_().m_46472_().m_135782_().toString()); tag.m_128356_("guard", mob.m_20183_().m_121878_());
        // Clearing the target and path drops whatever the mob was doing before, and install then
        // adds the goals and forces a roster rebuild.
        mob.getPersistentData().m_128365_(DATA, tag); excludeFromReputation(mob); mob.m_6710_(null); mob.m_21573_().m_26573_(); install(mob);
    }
    /**
     * 8-block entity raycast used by the aimed variants of recruit, order and release.
     */
    private static Mob aimed(ServerPlayer player) {
        HitResult hit = Utils.raycastForEntity(player.m_9236_(), player, 8F, true, 0.4F);
        if (!(hit instanceof EntityHitResult entityHit) || !(entityHit.m_82443_() instanceof Mob mob)) throw new IllegalStateException("Aim at an NPC within 8 blocks.");
        return mob;
    }
    public static void recruitAimed(ServerPlayer player) { requireOwnerReady(player); claim(player, aimed(player)); }
    public static void orderAimed(ServerPlayer player, LieutenantPolicy.Order order) { requireOwnerReady(player); order(player, aimed(player), order); }
    public static void releaseAimed(ServerPlayer player) { release(player, aimed(player)); }
    /**
     * Each order clears any focus, then moves the guard point and recorded dimension to the mob's
     * current position, so GUARD holds where the mob stood when ordered.
     */
    public static void order(ServerPlayer player, Entity entity, LieutenantPolicy.Order order) {
        requireOwnerReady(player); Mob mob = requireOwnedNearby(player, entity);
        // RETREAT and DEFEND skip the idle check so they can be issued while the mob is busy with
        // an ability.
        if (order != LieutenantPolicy.Order.RETREAT && order != LieutenantPolicy.Order.DEFEND) requireIdle(mob);
        record(mob).m_128473_("focus");
        record(mob).m_128473_("focusUntil");
        record(mob).m_128359_("order", order.name()); record(mob).m_128356_("guard", mob.m_20183_().m_121878_()); record(mob).m_128359_("dimension", mob.m_9236_().m_46472_().m_135782_().toString());
        // Resetting the stamp makes the new order count from the next active() call.
        mob.m_6710_(null); mob.m_21573_().m_26573_(); roster(player.f_8924_).tick = Integer.MIN_VALUE;
    }

    /**
     * Owner and range checks shared by order and player-initiated release.
     */
    private static Mob requireOwnedNearby(ServerPlayer player, Entity entity) {
        if (!(entity instanceof Mob mob) || !player.m_20148_().equals(owner(entity))) throw new IllegalStateException("This is not your lieutenant.");
        if (mob.m_9236_() != player.m_9236_() || mob.m_20280_(player) > rangeSquared()) throw new IllegalStateException("Your lieutenant is too far away or in another dimension.");
        return mob;
    }
    /**
     * A player can release only their own lieutenant within range; release(Entity) below performs
     * no owner check.
     */
    public static void release(ServerPlayer player, Entity entity) {
        release(requireOwnedNearby(player, entity));
    }

    /**
     * Removes the record and both goals, and marks the mob as excluded from reputation so it is
     * not counted there after release.
     */
    public static void release(Entity entity) {
        if (!(entity instanceof Mob mob) || !isManaged(mob)) throw new IllegalStateException("This NPC has no companion claim.");
        requireIdle(mob); mob.m_6710_(null); mob.m_21573_().m_26573_(); excludeFromReputation(mob); mob.getPersistentData().m_128473_(DATA);
        // Goals are collected into a list before removal so the selector is not changed while it
        // is being streamed.
        mob.f_21346_.m_148105_().stream().map(WrappedGoal::m_26015_).filter(goal -> goal instanceof OrdersTargetGoal).toList().forEach(mob.f_21346_::m_25363_);
        mob.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_).filter(goal -> goal instanceof OrdersMoveGoal).toList().forEach(mob.f_21345_::m_25363_);
        // Dropping the roster entry and resetting the stamp frees the active slot from the next
        // call.
        if (mob.m_20194_() != null) roster(mob.m_20194_()).loaded.remove(mob.m_20148_());
        if (mob.m_20194_() != null) roster(mob.m_20194_()).tick = Integer.MIN_VALUE;
    }
    /**
     * Only loaded lieutenants appear; they are sorted by UUID so the listing order is stable
     * between calls.
     */
    public static List<Description> list(ServerPlayer player) {
        AfoActions.requireActor(player);
        return loaded(player.f_8924_).stream().filter(mob -> player.m_20148_().equals(owner(mob))).sorted(Comparator.comparing(Entity::m_20148_))
                .map(mob -> new Description(mob.m_20148_(), mob.m_7755_().getString(), order(mob), active(mob), CapabilityRegistry.get(mob).getSkill(), status(mob), mob.m_9236_().m_46472_().m_135782_().toString())).toList();
    }
    /**
     * Entities never targeted: lieutenants, natively owned mobs, and those with a non-empty
     * OWNER_UUID string.
     */
    private static boolean pet(Entity target) {
        if (isManaged(target)) return true;
        if (target instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        if (target instanceof AfoLieutenantNativeAccess access
                && (access.mhcServerControl$persistedOwner() != null || access.mhcServerControl$syncedOwner() != null)) return true;
        return !target.getPersistentData().m_128461_("OWNER_UUID").isEmpty();
    }
    /**
     * Decides whether a target counts as a threat for the current order; RETREAT never has one.
     */
    private static boolean threatening(Mob mob, ServerPlayer owner, LivingEntity target) {
        if (order(mob) == LieutenantPolicy.Order.RETREAT) return false;
        // While a focus is set and unexpired, only that exact UUID counts, and both lieutenant and
        // owner must see it.
        if (order(mob) == LieutenantPolicy.Order.FOCUS && record(mob).m_128403_("focus")
                && record(mob).m_128454_("focusUntil") > mob.m_9236_().m_46467_())
            return target.m_20148_().equals(record(mob).m_128342_("focus")) && mob.m_142582_(target) && owner.m_142582_(target);
        // DEFEND, or FOCUS after it expires, covers only mobs targeting the owner or whatever hurt
        // the owner within the last 100 ticks.
        if (order(mob) == LieutenantPolicy.Order.DEFEND || order(mob) == LieutenantPolicy.Order.FOCUS)
            return (target instanceof Mob hostile && hostile.m_5448_() == owner)
                    || owner.m_21188_() == target && owner.f_19797_ - owner.m_21213_() <= 100;
        // FOLLOW and GUARD also defend the lieutenant itself, both from mobs targeting it and from
        // its own recent attacker.
        return (target instanceof Mob hostile && (hostile.m_5448_() == owner || hostile.m_5448_() == mob))
                || (mob.m_21188_() == target && mob.f_19797_ - mob.m_21213_() <= 100)
                || (owner.m_21188_() == target && owner.f_19797_ - owner.m_21213_() <= 100);
    }

    /**
     * Null targets and ownerless lieutenants are refused outright, and claim protection and
     * faction rules veto before the policy runs.
     */
    private static boolean canAttack(Mob mob, LivingEntity target) {
        ServerPlayer owner = onlineOwner(mob);
        if (target == null || owner == null || ClaimProtection.blocks(owner, target)
                || NpcFactions.blocksAttack(owner, target)) return false;
        // Allies include the lieutenant itself, its owner, team allies of either, and any other
        // lieutenant of the same owner.
        boolean allied = target == mob || target == owner || mob.m_7307_(target) || owner.m_7307_(target) || isOwnedBy(owner, target);
        boolean inRange = target.m_9236_() == mob.m_9236_() && target.m_20280_(mob) <= rangeSquared()
                && target.m_20182_().m_82557_(anchor(mob, owner)) <= rangeSquared();
        // Fighting players needs the config switch and the server-level check on owner.f_8924_,
        // and both players must pass each other's check.
        boolean pvp = ServerConfig.AFO_LIEUTENANT_ALLOW_PVP.get() && owner.f_8924_.m_129799_()
                && (!(target instanceof ServerPlayer other) || owner.m_7099_(other) && other.m_7099_(owner));
        // Final verdict from LieutenantPolicy; active() is consulted here, so an inactive
        // lieutenant is refused too.
        return LieutenantPolicy.canAttack(active(mob), target.m_6084_(), inRange, allied, pet(target), target instanceof Player,
                target instanceof Player other && (other.m_7500_() || other.m_5833_()), pvp, threatening(mob, owner, target));
    }

    /**
     * Bulk orders are limited to DEFEND and RETREAT, the two orders that skip the idle check.
     */
    public static String orderAll(ServerPlayer player, LieutenantPolicy.Order instruction) {
        requireOwnerReady(player); if (instruction != LieutenantPolicy.Order.DEFEND && instruction != LieutenantPolicy.Order.RETREAT) throw new IllegalArgumentException("Use defend or retreat");
        // Same dimension and range as requireOwnedNearby, so order() accepts each selected mob;
        // mobs outside them are skipped, not loaded.
        int count = 0; for (Mob mob : loaded(player.f_8924_)) if (player.m_20148_().equals(owner(mob)) && mob.m_9236_() == player.m_9236_() && mob.m_20280_(player) <= rangeSquared()) { order(player, mob, instruction); count++; }
        return instruction.name().toLowerCase(Locale.ROOT) + ": " + count + " nearby lieutenants. No chunks loaded.";
    }

    /**
     * Reach is the configured range capped at 32 blocks; the target is validated once for the
     * player before any lieutenant is changed.
     */
    public static String focusAimed(ServerPlayer player) {
        requireOwnerReady(player); float reach = (float) Math.min(32D, ServerConfig.AFO_LIEUTENANT_RANGE.get());
        HitResult hit = Utils.raycastForEntity(player.m_9236_(), player, reach, true, 0.4F);
        // Players as focus targets need every PvP condition that canAttack applies, plus not being
        // in creative or spectator mode.
        if (!(hit instanceof EntityHitResult entity) || !(entity.m_82443_() instanceof LivingEntity target) || !target.m_6084_()
                || target.m_7307_(player) || player.m_7307_(target) || pet(target)
                || !player.m_142582_(target) || ClaimProtection.blocks(player, target)
                || NpcFactions.blocksAttack(player, target)
                || target instanceof Player other && (other.m_7500_() || other.m_5833_() || !ServerConfig.AFO_LIEUTENANT_ALLOW_PVP.get() || !player.f_8924_.m_129799_() || !player.m_7099_(other) || !other.m_7099_(player)))
            throw new IllegalStateException("Aim at a visible permitted enemy. Teams, PvP and claims apply.");
        int count = 0;
        // Only active lieutenants within range are switched to FOCUS; inactive ones keep their
        // previous order.
        for (Mob mob : loaded(player.f_8924_)) if (player.m_20148_().equals(owner(mob)) && active(mob) && mob.m_20280_(player) <= rangeSquared()) {
            record(mob).m_128359_("order", LieutenantPolicy.Order.FOCUS.name()); record(mob).m_128362_("focus", target.m_20148_());
            // 600 ticks is the 30 seconds quoted in the reply; after that, threatening treats
            // FOCUS like DEFEND.
            record(mob).m_128356_("focusUntil", mob.m_9236_().m_46467_() + 600L);
            // The target is cleared first, so a lieutenant that may not hit this target is left
            // without one instead of keeping the old one; it still counts toward the reply.
            mob.m_6710_(null); if (canAttack(mob, target)) mob.m_6710_(target); count++;
        }
        return count + " nearby lieutenants focus for up to 30 seconds, then defend. No teleport or target tracking through walls.";
    }

    /**
     * Text for a quirk name; the empty name is reported as quirkless, and only the two listed
     * names are described as covered.
     */
    public static String compatibility(String quirk) {
        if (quirk.isEmpty()) return "Quirkless: no native primary ability; ordinary melee only";
        boolean contextBound = Set.of("iida", "bakugo").contains(quirk);
        return "Native primary " + quirk + (contextBound ? ": dispatch covered by addon server tests" : ": autonomous moves not verified") + "; secondary gifts do not change the NPC's active primary";
    }

    /**
     * Follows owner links from a projectile or summon back to its source; it stops at a
     * lieutenant, at an entity with no other owner, after 8 steps, or when a UUID repeats, so a
     * cycle cannot loop.
     */
    private static Entity origin(Entity actor) {
        Set<UUID> seen = new HashSet<>();
        for (int depth = 0; actor != null && depth < 8 && seen.add(actor.m_20148_()); depth++) {
            if (isManaged(actor)) return actor;
            Entity owner = SkillMath.getOwner(actor);
            if (owner == null || owner == actor) return actor;
            actor = owner;
        }
        return actor;
    }
    /**
     * Lieutenant-sourced hits must pass canAttack, and a player can never hurt their own
     * lieutenant; anything else is left alone.
     */
    public static boolean blocksAttack(Entity actor, LivingEntity target) {
        if (!enabled() || actor == null || target == null || actor.m_9236_().f_46443_) return false;
        Entity source = origin(actor);
        if (source instanceof Mob mob && isManaged(mob)) return !canAttack(mob, target);
        if (source instanceof ServerPlayer player) return isOwnedBy(player, target);
        return false;
    }

    /**
     * Gate for a touch action toward whatever lies within range; it returns true to block.
     */
    public static boolean blocksTouch(LivingEntity actor, String action, float range) {
        if (!enabled() || !(actor instanceof Mob mob) || actor.m_9236_().f_46443_ || !isManaged(mob)) return false;
        if (!active(mob)) return true;
        // This action name is always blocked for lieutenants.
        if ("\u5727\u7e2e".equals(action)) return true;
        // Nothing in reach means nothing to block, and a non-living hit is blocked.
        if (!(Utils.raycastForEntity(actor.m_9236_(), actor, range, true, 0.4F)
                instanceof EntityHitResult hit)) return false;
        return !(hit.m_82443_() instanceof LivingEntity target) || !canAttack(mob, target);
    }

    /**
     * Runs last among join handlers. The roster is updated even when the feature is off, so
     * lieutenants are already tracked if it is turned on later.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob && isManaged(mob)) {
            observe(mob);
            if (enabled()) install(mob);
        }
    }

    /**
     * Removes the entry only if it still points at the leaving instance, so a replacement already
     * observed under the same UUID is kept.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Roster roster = ROSTERS.get(level.m_7654_());
            if (roster != null) {
                WeakReference<Mob> reference = roster.loaded.get(event.getEntity().m_20148_());
                if (reference != null && reference.get() == event.getEntity()) roster.loaded.remove(event.getEntity().m_20148_());
                // Reset for any entity leaving a server level, which also covers mobs that were
                // never registered.
                roster.tick = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Drops the whole cache at server stop; records in persistent data are untouched.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ROSTERS.remove(event.getServer()); }

    /**
     * Runs early each tick: re-adds goals if missing, drops a target the policy now rejects, and
     * halts pathing while the mob lacks a slot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void tick(LivingEvent.LivingTickEvent event) {
        if (enabled() && event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && isManaged(mob)) {
            install(mob); if (!canAttack(mob, mob.m_5448_())) mob.m_6710_(null); if (!active(mob)) mob.m_21573_().m_26573_();
        }
    }

    /**
     * Runs last among target handlers, so it can veto a target chosen by any earlier handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void target(LivingChangeTargetEvent event) {
        if (enabled() && event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && isManaged(mob) && event.getNewTarget() != null && !canAttack(mob, event.getNewTarget())) event.setNewTarget(null);
    }

    /**
     * Both source fields are checked, so an attack is blocked whether it is traced from the
     * causing entity or from the direct one.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent event) {
        if (blocksAttack(event.getSource().m_7639_(), event.getEntity()) || blocksAttack(event.getSource().m_7640_(), event.getEntity())) event.setCanceled(true);
    }

    /**
     * The same check as attack, repeated for damage that reaches the hurt stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void hurt(LivingHurtEvent event) {
        if (blocksAttack(event.getSource().m_7639_(), event.getEntity()) || blocksAttack(event.getSource().m_7640_(), event.getEntity())) event.setCanceled(true);
    }

    /**
     * TARGET-flag goal added at priority -1 that keeps the target within what canAttack allows and
     * picks a new one when needed.
     */
    private static final class OrdersTargetGoal extends Goal {
        private final Mob mob;
        OrdersTargetGoal(Mob mob) { this.mob = mob; m_7021_(EnumSet.of(Goal.Flag.TARGET)); }
        @Override public boolean m_8036_() { return enabled() && isManaged(mob); }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public boolean m_6767_() { return false; }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8056_() { m_8037_(); }
        /**
         * A valid target is kept; otherwise the target is cleared, and a new search runs only on
         * every tenth tick.
         */
        @Override public void m_8037_() {
            if (!active(mob)) { mob.m_6710_(null); return; }
            if (canAttack(mob, mob.m_5448_())) return;
            mob.m_6710_(null); if (mob.f_19797_ % 10 != 0) return;
            double range = Math.min(16D, ServerConfig.AFO_LIEUTENANT_RANGE.get());
            // Searches a box extended by up to 16 blocks and takes the nearest candidate the
            // lieutenant can see that passes canAttack.
            mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(range), target -> canAttack(mob, target))
                    .stream().filter(mob::m_142582_)
                    .min(Comparator.comparingDouble(mob::m_20280_))
                    .ifPresent(mob::m_6710_);
        }
        @Override public void m_8041_() { if (enabled()) mob.m_6710_(null); }
    }

    /**
     * MOVE-flag goal that walks toward movementDestination while there is no target or while the
     * mob lacks a slot.
     */
    private static final class OrdersMoveGoal extends Goal {
        private final Mob mob;
        /**
         * Result of the last path attempt, read by status to report a failed path.
         */
        private boolean noPath;
        OrdersMoveGoal(Mob mob) { this.mob = mob; m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
        /**
         * Also runs while inactive, so that tick() can keep navigation stopped.
         */
        @Override public boolean m_8036_() { return enabled() && isManaged(mob) && (mob.m_5448_() == null || !active(mob)); }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8056_() { mob.m_21573_().m_26573_(); }
        @Override public void m_8037_() {
            if (!active(mob)) { mob.m_21573_().m_26573_(); return; }
            ServerPlayer owner = onlineOwner(mob);
            Vec3 destination = movementDestination(mob, owner);
            // GUARD stops within 1.5 blocks and every other order within 3, in squared form.
            double stopSquared = order(mob) == LieutenantPolicy.Order.GUARD ? 2.25D : 9.0D;
            if (destination.m_82557_(mob.m_20182_()) <= stopSquared) { noPath = false; mob.m_21573_().m_26573_(); return; }
            // Paths are requested only every tenth tick and only over loaded ground, and noPath
            // keeps its last value in between.
            if (mob.f_19797_ % 10 != 0 || !pathRegionLoaded(mob)) return;
            PathNavigation navigation = mob.m_21573_();
            // Speed factor 1.2; a rejected path sets noPath until a later attempt succeeds or the
            // mob arrives.
            noPath = !navigation.m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.2D);
        }
        @Override public void m_8041_() { if (enabled()) mob.m_21573_().m_26573_(); }
    }
}
