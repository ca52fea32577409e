/*
 * PowerRules: the battery modes at their edges, and the order in which decide's rules apply.
 */
package ai.deliveryman.operator

import ai.deliveryman.operator.PowerRules.Decision
import ai.deliveryman.operator.PowerRules.Mode
import org.junit.Assert.assertEquals
import org.junit.Test

class PowerRulesTest {
    @Test fun modeEdges() {
        assertEquals(listOf(Mode.CRITICAL, Mode.LOW, Mode.LOW, Mode.NORMAL, Mode.NORMAL, Mode.NORMAL),
            listOf(5 to false, 6 to false, 15 to false, 16 to false, 2 to true, -1 to false)
                .map { (l, c) -> PowerRules.mode(l, c) })
    }

    @Test fun decideAppliesRulesInOrder() {
        val hour = 3_600_000L
        val cp = Checkpoint("r1", "wf1", 1, 3, 0, "battery critical", 4)
        assertEquals(Decision.Done::class, PowerRules.decide(cp.copy(step = 3), 7 * hour, 2, false)::class)
        assertEquals(Decision.Wait::class, PowerRules.decide(cp, 7 * hour, 3, false)::class)
        assertEquals(Decision.Fresh::class, PowerRules.decide(cp, 7 * hour, 3, true)::class)
        assertEquals(1, (PowerRules.decide(cp, 6 * hour, 3, true) as Decision.Resume).step)
    }
}
