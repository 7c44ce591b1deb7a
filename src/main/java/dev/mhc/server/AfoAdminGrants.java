/*
 * Checks config, the target's presence and its participant status, then normalises the audit
 * reason. Next it captures the full rollback snapshot and computes the plan from the current
 * stock. Only after that does it apply the new stock, sync it and write the journal entry. The
 * snapshot comes before any change, so a failure at any of those three steps can be undone.
 * Rollback and resync failures are attached as suppressed exceptions to the original error.
 */
package dev.mhc.server;

import com.mojang.logging.LogUtils;

import dev.mhc.server.core.AfoAdminGrantPolicy;

import java.util.LinkedHashSet;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Coordinates live application, state capture, audit and journal. An apply
 * failure or audit failure attempts to restore the captured live state.
 */
public final class AfoAdminGrants {
    private static final Logger LOG = LogUtils.getLogger();

    public record Result(long journalId, String quirk, int amount, int beforeCount, int afterCount) {
    }

    private AfoAdminGrants() {
    }

    public static Result grant(ServerPlayer target, String requested, int amount, String actor,
            String auditNote) {
        Objects.requireNonNull(target, "target");
        if (!AfoStock.enabled())
            throw new IllegalStateException("AFO improvements are disabled in the server config.");
        if (!ServerConfig.AFO_HISTORY_ENABLED.get())
            throw new IllegalStateException(
                    "AFO history must be enabled for an auditable administrative stock grant.");
        // The player list must map the UUID back to this exact object, so a stale reference to a
        // player who left or reconnected is refused.
        if (!target.m_6084_() || target.m_213877_()
                || target.f_8924_.m_6846_().m_11259_(target.m_20148_()) != target) {
            throw new IllegalArgumentException("The AFO target must be alive and online.");
        }

        QuirkService service = MhcServerControl.service(target.f_8924_);
        service.requireAfoParticipant(target);
        String reason = AfoAdminGrantPolicy.auditReason(auditNote);
        // Captured before the plan is applied; this is the state that restore() puts back.
        AfoSnapshots.Full rollback = AfoSnapshots.capture(target);
        AfoSnapshots.Before before = AfoSnapshots.before(target);
        AfoAdminGrantPolicy.Plan plan = AfoAdminGrantPolicy.plan(requested, amount,
                new LinkedHashSet<>(MhcBridge.catalog()), before.state());
        // Both counts come from the plan's before and after stock rather than a re-read of the
        // live player. A quirk absent before counts as 0.
        int oldCount = plan.before().stock().getOrDefault(plan.quirk(), 0);
        long eventId;
        try {
            AfoSnapshots.applyStock(target, plan.after().stock());
            AfoStock.sync(target);
            eventId = service.recordAfoAdminStockGrant(target, before, plan.after(), actor, reason);
        } catch (RuntimeException | LinkageError failure) {
            try {
                rollback.restore();
            } catch (RuntimeException | LinkageError rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            try {
                // Resyncs after the restore attempt so the client view follows the rolled-back
                // stock, even if restore itself threw.
                AfoStock.sync(target);
            } catch (RuntimeException | LinkageError rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            LOG.error("Administrative AFO stock grant failed for {}; capability rollback attempted",
                    target.m_20148_(), failure);
            // The command turns only IllegalArgumentException and IllegalStateException into chat
            // errors, so any other failure rethrown here escapes it.
            throw failure;
        }
        int newCount = plan.after().stock().get(plan.quirk());
        LOG.info("MHC AFO journal #{}: {} by {}; target={} ({}), quirk={}, amount={}, count {}->{}, audit={}",
                eventId, "ADMIN_AFO_STOCK_GRANT", actor, target.m_36316_().getName(),
                target.m_20148_(), plan.quirk(), plan.amount(), oldCount, newCount, reason);
        return new Result(eventId, plan.quirk(), plan.amount(), oldCount, newCount);
    }
}
