/*
 * Checks TerrainPolicy built from dimension rules ("id=mode") and named box rules (name,
 * dimension, mode and two corners): the precedence applied at one block, the extraction check over
 * a sphere, and the rules that parse rejects.
 */
package dev.mhc.server.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.mhc.server.core.TerrainPolicy.Decision;
import java.util.List;
import org.junit.jupiter.api.Test;

class TerrainPolicyTest {
    private static final String OW = "minecraft:overworld";
    /**
     * Vault protects only the block 5,5,5 inside open's allowing box. The padded dimension and the
     * upper-case name and mode are still accepted, and the name is reported in lower case.
     */
    private static final TerrainPolicy POLICY = TerrainPolicy.parse(List.of("minecraft:the_nether=protect"),
            List.of("open|minecraft:overworld|allow|0|0|0|10|10|10", "Vault| minecraft:overworld |PROTECT|5|5|5|5|5|5"));

    @Test void protectingBoxBeatsAllowingBoxBeatsDimensionBeatsDefault() {
        assertEquals(new Decision(true, "area vault"), POLICY.at(OW, 5, 5, 5, false));
        assertEquals(new Decision(false, "area open"), POLICY.at(OW, 6, 5, 5, true));
        assertEquals(new Decision(true, "dimension minecraft:the_nether"), POLICY.at("minecraft:the_nether", 0, 0, 0, false));
        // x 11 lies outside open's box, and the overworld has no dimension rule, so the global
        // default applies: not protected.
        assertEquals(new Decision(false, "global default"), POLICY.at(OW, 11, 0, 0, false));
    }

    @Test void extractionChecksTheSphereAndFailsSafe() {
        // A radius of 1 around 6,5,5 reaches vault's block at distance 1. From 6,6,5 that block is
        // sqrt(2) away, so the sphere misses it.
        assertTrue(POLICY.protectsExtraction(OW, 6, 5, 5, 1, false));
        assertFalse(POLICY.protectsExtraction(OW, 6, 6, 5, 1, false));
        // The point 50,50,50 is far from any protecting box and is still expected to be protected,
        // as is the Integer.MAX_VALUE coordinate. The end, with no rules at all, stays unprotected
        // even at radius 99.
        assertTrue(POLICY.protectsExtraction(OW, 50, 50, 50, 9, false));
        assertTrue(POLICY.protectsExtraction(OW, Integer.MAX_VALUE, 0, 0, 1, false));
        assertFalse(POLICY.protectsExtraction("minecraft:the_end", 0, 0, 0, 99, false));
    }

    @Test void parseRejectsBadRules() {
        var box = "|minecraft:overworld|allow|0|0|0|1|1|1";
        // The two names differ only in case, so they count as duplicates.
        assertThrows(IllegalArgumentException.class, () -> TerrainPolicy.parse(List.of(), List.of("Spawn" + box, "spawn" + box)));
        // The first corner's y of 2 is above the second corner's y of 1.
        assertThrows(IllegalArgumentException.class, () -> TerrainPolicy.parse(List.of(), List.of("a|minecraft:overworld|allow|0|2|0|1|1|1")));
        // The upper-case letter in the dimension id is rejected.
        assertThrows(IllegalArgumentException.class, () -> TerrainPolicy.parse(List.of("Minecraft:overworld=allow"), List.of()));
        assertThrows(IllegalArgumentException.class, () -> TerrainPolicy.parse(List.of("a:b=allow", "a:b=protect"), List.of()));
        assertThrows(IllegalArgumentException.class, () -> TerrainPolicy.parse(List.of("a:b=maybe"), List.of()));
    }
}
