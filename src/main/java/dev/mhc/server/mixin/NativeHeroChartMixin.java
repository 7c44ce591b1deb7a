/*
 * Guards the two hero chart writes in joinPlayer.DeathEvent. setChart_Exp and setChart are each
 * forwarded to the player data only while ReputationSystem.replacesNativeHeroChart returns false,
 * and are dropped otherwise.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.variable.entity.IPlayerData;

import dev.mhc.server.ReputationSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.kujira.mhc.event.joinPlayer", remap = false)
public abstract class NativeHeroChartMixin {

    @Redirect(method = "DeathEvent",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/variable/entity/IPlayerData;setChart_Exp(F)V",
                    remap = false),
            require = 1, allow = 1, remap = false)
    private static void mhcServerControl$replaceFlawedScore(IPlayerData playerData, float score) {
        // Dropping the call leaves the stored score as it was, and the computed value is
        // discarded.
        if (!ReputationSystem.replacesNativeHeroChart()) {
            playerData.setChart_Exp(score);
        }
    }

    @Redirect(method = "DeathEvent",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/variable/entity/IPlayerData;setChart(I)V",
                    remap = false),
            require = 1, allow = 1, remap = false)
    private static void mhcServerControl$replaceChartRank(IPlayerData playerData, int rank) {
        // The flag is read separately for each write, so both writes follow one setting only if it
        // does not change mid-event.
        if (!ReputationSystem.replacesNativeHeroChart()) {
            playerData.setChart(rank);
        }
    }
}
