/*
 * Tracks battery and shutdown state for the app, reports power events to the hub, and keeps a
 * single checkpoint file for the running run. `register` must run first: it stores the
 * `Application` that `level`, `read(app)` and the checkpoint file all depend on, and it installs
 * the broadcast receiver. Broadcasts and the polled `tick` both update `last` and talk to `Hub`;
 * `tick` acts only when `PowerRules.mode` changes. `onPowerConnected`, `recoverInterrupted` and
 * `resumeFromHub` all end in `decideAndAct`, which applies `PowerRules.decide` to a checkpoint and
 * then resumes, restarts, waits or closes the run.
 */
package ai.deliveryman.operator

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Battery and shutdown handling: reports power events to the hub and keeps a
 * checkpoint of the running run in a file, so it can be continued, restarted
 * or closed once power is back. The decision itself is made by PowerRules;
 * this file is the Android plumbing around it.
 */
object Power {

    @Volatile private var last: Event? = null

    /**
     * `ts` is taken when the event is built, so it records when the event was handled.
     */
    private class Event(val name: String, val level: Int, val ts: Long = now())

    private lateinit var app: Application
    /**
     * `ignoreUnknownKeys` lets a checkpoint file with extra keys still decode, and
     * `encodeDefaults` writes default-valued fields into the file too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The last power event as JSON, or null if none was seen. */
    fun statusJson(): JsonObject? = last?.let {
        buildJsonObject { put("event", it.name); put("level", it.level); put("ts", it.ts) }
    }

    fun register(a: Application) {
        app = a
        val f = IntentFilter().apply {
            // Quickboot power-off has no `Intent` constant, so it is listed as a raw action
            // string.
            listOf(
                Intent.ACTION_SHUTDOWN, "android.intent.action.QUICKBOOT_POWEROFF",
                Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY,
                Intent.ACTION_POWER_CONNECTED,
            ).forEach { addAction(it) }
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any exception thrown by a handler is swallowed here, so one failing handler
                // cannot break broadcast delivery.
                runCatching {
                    when (intent.action) {
                        Intent.ACTION_SHUTDOWN, "android.intent.action.QUICKBOOT_POWEROFF" -> onShutdown()
                        Intent.ACTION_BATTERY_LOW -> onLow()
                        // Battery okay only records an "ok" event and syncs; nothing is reported
                        // and no resume is attempted.
                        Intent.ACTION_BATTERY_OKAY -> { last = Event("ok", level()); Hub.syncNow() }
                        Intent.ACTION_POWER_CONNECTED -> onPowerConnected()
                    }
                }
            }
        }
        // Not exported: other apps can't send it the quickboot action, which is not protected;
        // the system's broadcasts still arrive. Before API 33 a signature permission does this.
        if (Build.VERSION.SDK_INT >= 33) a.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        else a.registerReceiver(r, f, "${a.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }

    /** Current battery level 0-100 and whether charging, from sticky broadcasts. */
    fun read(c: Context): Pair<Int, Boolean> {
        // Registering a null receiver returns the current sticky battery intent without keeping a
        // registration; the result can be null, which yields -1 and not charging.
        val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?:-1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?:-1
        val st = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = (i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // The level is scaled to a percentage, e.g. level 45 with scale 50 gives 90; a missing
        // level or scale gives -1. The battery counts as charging if it is plugged in by any
        // source or its status is charging or full.
        return (if (level >= 0 && scale > 0) level * 100 / scale else -1) to
            (plugged || st == BatteryManager.BATTERY_STATUS_CHARGING ||
               st == BatteryManager.BATTERY_STATUS_FULL)
    }

    /**
     * Throws if `register` has not run yet, because `app` is lateinit.
     */
    private fun level(): Int = read(app).first

    /**
     * Re-evaluated on every access; the file lives in the app's private files directory.
     */
    private val checkpointFile get() = File(app.filesDir, "checkpoint.json")

    fun saveCheckpoint(cp: Checkpoint) {
        // Before `register` this silently does nothing, and any write failure is ignored.
        if (!::app.isInitialized) return
        runCatching { checkpointFile.writeText(json.encodeToString(Checkpoint.serializer(), cp)) }
    }

    fun loadCheckpoint(): Checkpoint? {
        if (!::app.isInitialized) return null
        // A missing file gives null, and so does an unreadable or malformed one, via `getOrNull`.
        return runCatching {
            val f = checkpointFile
            if (f.exists()) json.decodeFromString(Checkpoint.serializer(), f.readText()) else null
        }.getOrNull()
    }

    fun clearCheckpoint() {
        if (!::app.isInitialized) return
        runCatching { checkpointFile.delete() }
    }

    /** The running run and its workflow, if any. */
    private fun active(): Pair<Workflow, RunRecord>? {
        // Only the first RUNNING run is taken; if its workflow is gone, there is no active run.
        val r = Store.runs.value.firstOrNull { it.status == Status.RUNNING } ?: return null
        val w = Store.workflows.value.firstOrNull { it.id == r.wfId } ?: return null
        return w to r
    }

    private fun describe(run: Pair<Workflow, RunRecord>?): String =
        if (run == null) "no run in progress"
        else {
            val (w, r) = run
            // `nextStep` is zero-based, so nextStep 2 with 5 accounts reads "account 3 of 5"; with
            // no `multi`, the total is 0.
            val total = w.multi?.accounts?.size ?: 0
            "run in progress at account ${r.nextStep + 1} of $total"
        }

    private fun onShutdown() {
        val lvl = read(app).first
        val run = active()
        // Synchronous: the process is dying.
        if (run != null) {
            val (w, r) = run
            // The checkpoint is written before anything is reported. Its reason "shutdown" is not
            // accepted by `onPowerConnected`, so it is only picked up by `recoverInterrupted`
            // after a restart.
            saveCheckpoint(Checkpoint(r.id, w.id, r.nextStep,
                w.multi?.accounts?.size ?: 0, now(), "shutdown", lvl))
        }
        last = Event("shutdown", lvl)
        Hub.reportEvent("E", "Phone is shutting down at $lvl% battery (${describe(run)}). " +
            "Progress is saved; it decides what to do when it is back.")
        // Blocks for a bounded time so the queued report can reach the hub before the process
        // ends.
        Hub.flushBlocking(3000)
    }

    /**
     * Low battery only reports and syncs; it neither checkpoints nor stops the running run.
     */
    private fun onLow() {
        val lvl = level()
        last = Event("low", lvl)
        Hub.reportEvent("W", "Battery low ($lvl%): scheduled runs slow to one an hour until it is charged")
        Hub.syncNow()
    }

    /** Level-crossing detection and the critical cutoff. */
    fun tick(c: Context) {
        if (!::app.isInitialized) return
        val (lvl, charging) = read(c)
        val m = PowerRules.mode(lvl, charging)
        // Only mode transitions act. `lastMode` starts at NORMAL, so a first tick at NORMAL does
        // nothing.
        if (m == lastMode) return
        val prev = lastMode
        // The new mode is stored before any side effects, so a later tick in the same mode returns
        // early.
        lastMode = m
        when (m) {
            PowerRules.Mode.CRITICAL -> {
                val run = active()
                if (run != null) {
                    val (w, r) = run
                    saveCheckpoint(Checkpoint(r.id, w.id, r.nextStep,
                        w.multi?.accounts?.size ?: 0, now(), "battery critical", lvl))
                }
                last = Event("critical", lvl)
                Hub.reportEvent("E", "Battery critical ($lvl%): new runs are paused" +
                    (if (run != null) " and the running one is stopped here, progress saved" else "") +
                    ". It continues when charging.")
                if (run != null) OperatorService.instance?.engine?.stopAll("battery critical ($lvl%)")
                Hub.flushBlocking(2500)
            }
            else -> {
                // Any move out of CRITICAL tries a resume through `onPowerConnected`, even without
                // a power-connected broadcast.
                if (prev == PowerRules.Mode.CRITICAL) {
                    last = Event("ok", lvl)
                    Hub.reportEvent("W", "Battery recovered ($lvl%): runs are allowed again")
                    onPowerConnected()
                } else if (m == PowerRules.Mode.NORMAL && prev == PowerRules.Mode.LOW) {
                    last = Event("ok", lvl)
                    Hub.syncNow()
                }
            }
        }
    }

    /**
     * Power came back. Try to continue a checkpointed run, but only one that
     * was waiting on battery.
     */
    fun onPowerConnected() {
        Hub.syncNow()
        val cp = loadCheckpoint() ?: return
        // Accepted reasons are those starting with "battery" and "waiting for power"; "shutdown"
        // and "restart" checkpoints are left for `recoverInterrupted`.
        if (!cp.reason.startsWith("battery") && cp.reason != "waiting for power") return
        val svc = OperatorService.instance ?: return
        val w = Store.workflows.value.firstOrNull { it.id == cp.wfId }
        // A checkpoint whose workflow no longer exists is discarded.
        if (w == null) { clearCheckpoint(); return }
        // With `running` null, `close` has no row to update.
        decideAndAct(svc, w, cp, running = null, trigger = "power is back")
    }

    /**
     * A RUNNING row was found after a restart or update; decide from the saved
     * checkpoint, or from the row itself when none matches it.
     */
    fun recoverInterrupted(svc: OperatorService, r: RunRecord, w: Workflow) {
        // The saved checkpoint is used only if it belongs to this run. Otherwise one is built from
        // the row, using its last log time, or its start time if the log is empty, with reason
        // "restart".
        val cp = loadCheckpoint()?.takeIf { it.runId == r.id }
            ?: Checkpoint(r.id, w.id, r.nextStep, w.multi?.accounts?.size ?: 0,
                r.log.lastOrNull()?.ts ?: r.startedAt, "restart", level())
        decideAndAct(svc, w, cp, running = r, trigger = "the phone was restarted or updated")
    }

    /** Hub "resume" command: the same decision, but the checkpoint is optional. */
    fun resumeFromHub(svc: OperatorService): String {
        if (Store.kill.value) return "fail: the kill switch is on"
        val cp = loadCheckpoint()
        val w = cp?.let { c -> Store.workflows.value.firstOrNull { it.id == c.wfId } }
        if (cp != null && w != null) {
            // The row is passed only while it is still RUNNING; otherwise the decision has no row
            // to close.
            val run = Store.runs.value.firstOrNull { it.id == cp.runId && it.status == Status.RUNNING }
            decideAndAct(svc, w, cp, running = run, trigger = "the hub asked to resume")
            return "ok: decided from the saved progress"
        }
        // Nothing checkpointed: start a fresh run, preferring an unpaused schedule.
        val mr = Store.workflows.value.firstOrNull { it.multi != null && it.schedule?.paused != true }
            ?: Store.workflows.value.firstOrNull { it.multi != null }
            ?: return "fail: no automation on this phone"
        // `start` returning false means no run began.
        return if (svc.engine.start(mr.id)) "ok: nothing saved to continue, started a run now"
        else "fail: a run is already active or could not start"
    }

    private fun decideAndAct(svc: OperatorService, w: Workflow, cp: Checkpoint, running: RunRecord?, trigger: String) {
        val (lvl, charging) = read(app)
        when (val d = PowerRules.decide(cp, now(), lvl, charging)) {
            is PowerRules.Decision.Resume -> {
                say(lvl, trigger, "continuing at account ${d.step + 1} of ${cp.total}")
                // The checkpoint is cleared before restarting. Without an existing row, a new
                // record is built with an explanatory log entry, then forced to RUNNING at the
                // decided step with no end time.
                clearCheckpoint()
                val r = running ?: RunRecord(wfId = w.id, wfName = w.name,
                    nextStep = d.step,
                    log = listOf(LogEntry(now(), d.step, "I", "Continuing after an interruption (${d.why})")))
                svc.engine.start(w.id, resume = r.copy(nextStep = d.step, status = Status.RUNNING, endedAt = null))
            }
            is PowerRules.Decision.Fresh -> {
                say(lvl, trigger, d.why)
                clearCheckpoint()
                // The interrupted row is closed as STOPPED and a new run starts from the
                // beginning.
                close(running, Status.STOPPED, "Interrupted: ${d.why}")
                svc.engine.start(w.id)
            }
            is PowerRules.Decision.Wait -> {
                say(lvl, trigger, d.why)
                // Marks the checkpoint so a later charge event may continue it.
                saveCheckpoint(cp.copy(reason = "waiting for power"))
                // The old row is still closed, so a later resume starts from the checkpoint rather
                // than this row.
                close(running, Status.STOPPED, "Interrupted: ${d.why}")
            }
            is PowerRules.Decision.Done -> {
                say(lvl, trigger, d.why)
                clearCheckpoint()
                // The run is recorded as SUCCESS because the decision found it had already
                // finished.
                close(running, Status.SUCCESS, "Finished before the interruption: ${d.why}")
            }
        }
    }

    /**
     * Does nothing for a null row. Otherwise it saves the ended row, then reports the copy read
     * back from `Store`.
     */
    private fun close(r: RunRecord?, st: Status, msg: String) {
        if (r != null) {
            Store.saveRun(r.copy(endedAt = now(), status = st,
                log = r.log + LogEntry(now(), r.nextStep, "W", msg)))
            Hub.reportRun(Store.runs.value.first { it.id == r.id })
        }
    }

    private fun say(lvl: Int, trigger: String, msg: String) {
        // Every decision outcome, including Wait and Done, sets the last event to "resumed".
        last = Event("resumed", lvl)
        Hub.reportEvent("W", "[resume] $trigger, battery $lvl%: $msg")
        Hub.syncNow()
    }

    /** Announces a held-back scheduled run once per mode change. */
    @Volatile private var heldBack: PowerRules.Mode? = null
    fun noteHeldBack(mode: PowerRules.Mode, level: Int) {
        // Repeated calls in the same mode are silent; `noteAllowed` clears the mode so the next
        // hold is announced again.
        if (heldBack == mode) return
        heldBack = mode
        Hub.reportEvent("W", "Scheduled run held back: battery $level% (${mode.name.lowercase()})")
    }
    fun noteAllowed() { heldBack = null }
    /**
     * Starts at NORMAL, and only `tick` changes it.
     */
    @Volatile private var lastMode = PowerRules.Mode.NORMAL
}
