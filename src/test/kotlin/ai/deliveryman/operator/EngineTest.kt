/*
 * Runs on the Gmail stand-in: over every account, failing on one not offered, stopped by critical
 * battery and continued at its checkpoint once power is back.
 */
package ai.deliveryman.operator

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test fun p9RunOverAccounts() {
        battery(80)
        Store.setFromHub(listOf(WF, WF.copy(id = "wf2", multi = Multi(listOf("zed@example.com")))), false)
        val engine = connect(ACCOUNTS).get().engine
        assertTrue(engine.start("wf1"))
        assertFalse(engine.start("wf1"))
        val r = awaitEnd()
        assertEquals(listOf(Status.SUCCESS, 3), listOf(r.status, r.nextStep))
        assertTrue(engine.start("wf2"))
        assertEquals(listOf(Status.FAILED, "E"), awaitEnd().let { listOf(it.status, it.log.last().level) })
    }

    @Test fun p4CriticalStopsRunP5PowerBackResumesIt() {
        val app = RuntimeEnvironment.getApplication()
        battery(80)
        Power.tick(app)
        Store.setFromHub(listOf(WF), false)
        connect(ACCOUNTS).get().engine.start("wf1")
        Thread.sleep(1000)
        battery(4)
        Power.tick(app)
        val cp = Power.loadCheckpoint()!!
        val stopped = Store.runs.value.single()
        assertEquals(listOf("battery critical", Status.STOPPED, cp.step), listOf(cp.reason, stopped.status, stopped.nextStep))
        battery(50, plugged = true)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        val r = awaitEnd()
        assertEquals(listOf(Status.SUCCESS, 3, cp.step), listOf(r.status, r.nextStep, r.log.first().step))
        assertNull(Power.loadCheckpoint())
    }
}
