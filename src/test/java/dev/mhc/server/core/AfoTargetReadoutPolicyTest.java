package dev.mhc.server.core;

import static dev.mhc.server.core.AfoTargetReadoutPolicy.summary;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AfoTargetReadoutPolicyTest {
    @Test void summaryCleansFallsBackAndTruncates() {
        assertEquals("AFO | a b | Quirkless", summary("a\n\tb", " \u0007 "));
        assertEquals("AFO | " + "x".repeat(29) + "... | Quirkless", summary("x".repeat(33), null));
    }
}
