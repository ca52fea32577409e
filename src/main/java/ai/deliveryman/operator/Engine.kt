/*
 * Runs workflows for OperatorService: a run goes over the workflow's accounts from `nextStep`,
 * bringing Gmail to each in turn through the service's screen and GmailUi, and keeps its record in
 * the Store and at the hub. One run at a time; `stopAll` stops it before its next account. A run
 * whose service is gone ends and leaves its row RUNNING for the next service to recover. `schedule`,
 * called from the service's poll loop, starts due scheduled runs as far as the battery allows.
 */
package ai.deliveryman.operator

import kotlin.concurrent.thread

class Engine(private val svc: OperatorService) {
    private companion object {
        const val TRIES = 6
        const val PAUSE_MS = 800L
        const val HOUR_MS = 60 * 60 * 1000L
        const val DISC = "selected_account_disc_gmail"
    }

    /** The thread of the run going on; a run whose thread this no longer is stops. */
    @Volatile private var worker: Thread? = null

    /** False when the kill switch is on, a run is still going or the workflow is missing. */
    @Synchronized fun start(wfId: String, resume: RunRecord? = null): Boolean {
        if (Store.kill.value || worker?.isAlive == true) return false
        val w = Store.workflows.value.firstOrNull { it.id == wfId } ?: return false
        val r = (resume ?: RunRecord(wfId = w.id, wfName = w.name)).copy(status = Status.RUNNING)
        Store.saveRun(r)
        thread(start = false) { run(w, r) }.also { worker = it }.start()
        return true
    }

    /** Stops the run before its next account and closes every RUNNING row as STOPPED. */
    @Synchronized fun stopAll(reason: String) {
        worker = null
        for (r in Store.runs.value.filter { it.status == Status.RUNNING }) {
            val s = r.copy(status = Status.STOPPED, endedAt = now(), log = r.log + LogEntry(now(), r.nextStep, "W", "Stopped: $reason"))
            Store.saveRun(s)
            Hub.reportRun(s)
        }
    }

    /** False once this thread's run was stopped or its service is gone. */
    private fun going() = worker === Thread.currentThread() && OperatorService.instance === svc

    /** Saves `r` while the run is going; `end` also lets the next run start. */
    @Synchronized private fun save(r: RunRecord, end: Boolean = false): Boolean {
        if (!going()) return false
        Store.saveRun(r)
        if (end) worker = null
        return true
    }

    private fun run(w: Workflow, start: RunRecord) {
        val accounts = w.multi?.accounts.orEmpty()
        var r = start
        for (i in r.nextStep until accounts.size) {
            val ok = reach(accounts[i])
            val e = if (ok) LogEntry(now(), i, "I", "Switched to ${accounts[i]}")
                else LogEntry(now(), i, "E", "Could not switch to ${accounts[i]}")
            r = r.copy(nextStep = i + 1, log = r.log + e)
            if (!save(r)) return
        }
        r = r.copy(status = if (r.log.any { it.level == "E" }) Status.FAILED else Status.SUCCESS, endedAt = now())
        if (save(r, end = true)) Hub.reportRun(r)
    }

    /** Brings Gmail to `email`: the account menu's row for it, else the account disc, a few tries. */
    private fun reach(email: String): Boolean {
        repeat(TRIES) {
            if (!going()) return false
            val n = svc.screen()
            if (GmailUi.currentAccount(n) == email.lowercase()) return true
            val tap = if (GmailUi.accountMenuOpen(n)) GmailUi.accountRow(n, email)
                else if (GmailUi.hasAccountButton(n)) n.first { it.id == DISC } else null
            tap?.let(svc::tap)
            Thread.sleep(PAUSE_MS)
        }
        return false
    }

    /** Starts each due, unpaused schedule; CRITICAL holds all back, LOW one run an hour. */
    fun schedule() {
        if (Store.kill.value) return
        val (lvl, charging) = Power.read(svc)
        val mode = PowerRules.mode(lvl, charging)
        for (w in Store.workflows.value) {
            val s = w.schedule ?: continue
            if (s.paused) continue
            val last = Store.runs.value.filter { it.wfId == w.id }.maxOfOrNull { it.startedAt }
            val since = if (last == null) Long.MAX_VALUE else now() - last
            if (since < s.everyMin * 60_000L) continue
            if (mode == PowerRules.Mode.CRITICAL || mode == PowerRules.Mode.LOW && since < HOUR_MS) {
                Power.noteHeldBack(mode, lvl)
                continue
            }
            Power.noteAllowed()
            start(w.id)
        }
    }
}
