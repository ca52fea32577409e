/*
 * The hub link against a hub on 127.0.0.1: power events with the power status, what is queued while
 * the hub is down, the "resume" command, and scheduled runs held back by the battery.
 */
package ai.deliveryman.operator

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HubTest {
    @Test fun p1p3BatteryLowReachesHubWithPowerStatus() = FakeHub().use { hub ->
        battery(11)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        idle()
        until { hub.bodies.any { "\"power\":{\"event\":\"low\",\"level\":11" in it && "Battery low (11%)" in it } }
    }

    @Test fun itemsQueuedWhileHubIsDownArriveAtNextSync() {
        val down = FakeHub().also { it.close() }
        Hub.reportEvent("W", "queued while down")
        Hub.flushBlocking(5000)
        FakeHub().use { hub ->
            Hub.flushBlocking(5000)
            assertEquals(listOf(0, 1), listOf(down.sent("queued while down"), hub.sent("queued while down")))
        }
    }

    @Test fun p7ResumeAnswerGoesBackToHub() = FakeHub().use { hub ->
        battery(80)
        connect(ACCOUNTS)
        hub.commands += "resume"
        Hub.flushBlocking(5000)
        until { hub.sent("ok: nothing saved to continue, started a run now") == 1 }
        assertEquals(Status.SUCCESS, awaitEnd().status)
        hub.kill = true
        hub.commands += "resume"
        Hub.flushBlocking(5000)
        until { hub.sent("fail: the kill switch is on") == 1 }
    }

    @Test fun p8ScheduledRunsHeldBackByBattery() {
        val wf = WF.copy(multi = Multi(emptyList()), schedule = Schedule(everyMin = 1))
        FakeHub(listOf(wf)).use { hub ->
            battery(80)
            val svc = connect(emptyList()).get()
            Hub.flushBlocking(5000)
            battery(3)
            repeat(2) { svc.engine.schedule() }
            battery(10)
            svc.engine.schedule()
            val r = awaitEnd()
            Store.saveRun(r.copy(startedAt = now() - 120_000))
            svc.engine.schedule()
            Hub.flushBlocking(5000)
            assertEquals(listOf(1, 1, 1), listOf(Store.runs.value.size,
                hub.sent("held back: battery 3% (critical)"), hub.sent("held back: battery 10% (low)")))
        }
    }
}
