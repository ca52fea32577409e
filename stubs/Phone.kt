/*
 * The start example: plays the phone's part for the app under Robolectric, which creates App from
 * the manifest. It reads the script named by -Dphone.script and does one line at a time, printing
 * each: "battery LEVEL [plugged]" sets the battery, "gmail ADDRESS..." the Gmail stand-in's
 * accounts, "connect" connects OperatorService as the system does, "restart" ends it as an update
 * or restart does and connects a new one, "send low|okay|power|shutdown" delivers that broadcast,
 * "pass SECONDS" lets main-looper time pass (the poll loop), "wait SECONDS" waits for background
 * work. Named so that the normal test run skips it. The helpers below serve the tests too.
 */
package ai.deliveryman.operator

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper.getMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

val BROADCASTS = mapOf("low" to Intent.ACTION_BATTERY_LOW, "okay" to Intent.ACTION_BATTERY_OKAY,
    "power" to Intent.ACTION_POWER_CONNECTED, "shutdown" to Intent.ACTION_SHUTDOWN)

/** Sets the sticky battery state that Power.read finds. */
fun battery(level: Int, plugged: Boolean = false) = RuntimeEnvironment.getApplication().sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0))

/** Creates OperatorService, gives it Gmail on `accounts` (when any), and connects it. */
fun connect(accounts: List<String>): ServiceController<OperatorService> =
    Robolectric.buildService(OperatorService::class.java).create().also { c ->
        if (accounts.isNotEmpty()) GmailStub(c.get(), accounts)
        c.get().onServiceConnected()
        idle()
    }

fun idle() = shadowOf(getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test fun run() {
        var accounts = emptyList<String>()
        var svc: ServiceController<OperatorService>? = null
        val script = File(System.getProperty("phone.script") ?: "stubs/phone.txt")
        for (line in script.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
            println("phone> $line")
            val w = line.split(Regex("\\s+"))
            when (w[0]) {
                "battery" -> battery(w[1].toInt(), w.getOrNull(2) == "plugged")
                "gmail" -> accounts = w.drop(1)
                "connect" -> svc = connect(accounts)
                "restart" -> { svc?.destroy(); svc = connect(accounts) }
                "send" -> RuntimeEnvironment.getApplication().sendBroadcast(Intent(BROADCASTS.getValue(w[1])))
                "pass" -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(w[1].toLong()))
                "wait" -> Thread.sleep(w[1].toLong() * 1000)
                else -> error("unknown line: $line")
            }
            idle()
        }
    }
}
