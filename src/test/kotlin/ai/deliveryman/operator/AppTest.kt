/*
 * The app as Robolectric starts it from the manifest: reading the battery, the checkpoint file, the
 * Store across a reload, and a run cut by a shutdown that the next service continues.
 */
package ai.deliveryman.operator

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun p2ReadBattery() {
        assertEquals(-1 to false, Power.read(app))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
        assertEquals(90 to true, Power.read(app))
        battery(30)
        assertEquals(30 to false, Power.read(app))
        battery(30, plugged = true)
        assertEquals(30 to true, Power.read(app))
    }

    @Test fun p10CheckpointFile() {
        val cp = Checkpoint("r1", "wf1", 1, 3, now(), "battery critical", 4)
        Power.saveCheckpoint(cp)
        assertEquals(cp, Power.loadCheckpoint())
        Power.clearCheckpoint()
        assertNull(Power.loadCheckpoint())
        File(app.filesDir, "checkpoint.json").writeText("{\"runId\":")
        assertNull(Power.loadCheckpoint())
    }

    @Test fun storeKeepsRunningRowAcrossReload() {
        val r = RunRecord(wfId = "wf1", wfName = "Inboxes")
        Store.saveRun(r)
        Store.saveRun(r.copy(nextStep = 2))
        Store.load(File(app.filesDir, "store.json"))
        assertEquals(listOf(r.copy(nextStep = 2)), Store.runs.value)
    }

    @Test fun p6RunCutByShutdownContinuesAfterRestart() {
        battery(80)
        Store.setFromHub(listOf(WF), false)
        val r = RunRecord(wfId = "wf1", wfName = WF.name, nextStep = 1)
        Store.saveRun(r)
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        idle()
        assertEquals(Checkpoint(r.id, "wf1", 1, 3, 0, "shutdown", 80), Power.loadCheckpoint()!!.copy(ts = 0))
        connect(ACCOUNTS)
        val done = awaitEnd()
        assertEquals(listOf(r.id, Status.SUCCESS, 3, 1), listOf(done.id, done.status, done.nextStep, done.log.first().step))
        assertNull(Power.loadCheckpoint())
    }
}
