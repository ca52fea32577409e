/*
 * The battery rules behind Power: which mode a battery level puts the phone in, and what to do with
 * a checkpointed run once the phone can act again. Pure functions, no Android types.
 */
package ai.deliveryman.operator

object PowerRules {
    enum class Mode { NORMAL, LOW, CRITICAL }

    /** A checkpoint older than this is started again rather than continued. */
    private const val STALE_MS = 6 * 60 * 60 * 1000L

    /** Charging, or an unknown level (< 0), is NORMAL; up to 5% CRITICAL; up to 15% LOW. */
    fun mode(level: Int, charging: Boolean): Mode = when {
        charging || level < 0 -> Mode.NORMAL
        level <= 5 -> Mode.CRITICAL
        level <= 15 -> Mode.LOW
        else -> Mode.NORMAL
    }

    /** Each `why` is a sentence for a person, put into the hub report and the run's log. */
    sealed class Decision {
        data class Resume(val step: Int, val why: String) : Decision()
        data class Fresh(val why: String) : Decision()
        data class Wait(val why: String) : Decision()
        data class Done(val why: String) : Decision()
    }

    /** The first rule that holds wins: all done, battery critical, checkpoint stale, else resume. */
    fun decide(cp: Checkpoint, now: Long, level: Int, charging: Boolean): Decision = when {
        cp.step >= cp.total -> Decision.Done("all ${cp.total} accounts were already done")
        mode(level, charging) == Mode.CRITICAL -> Decision.Wait("battery too low ($level%), waiting for power")
        now - cp.ts > STALE_MS -> Decision.Fresh("the saved progress is over 6 hours old, starting again from the first account")
        else -> Decision.Resume(cp.step, "saved at account ${cp.step + 1} of ${cp.total}")
    }
}
