/*
 * The app's data: the screen nodes that GmailUi reads, the workflows and runs that the Store keeps
 * and the hub sends and receives, and the checkpoint that Power writes to its file.
 */
package ai.deliveryman.operator

import kotlinx.serialization.Serializable
import java.util.UUID

/** The current time in ms. */
fun now(): Long = System.currentTimeMillis()

/** One node of the screen: bare resource id and text ("" when none), bounds [left, top, right, bottom]. */
data class UiNode(val id: String, val text: String, val desc: String?, val clickable: Boolean, val bounds: List<Int>)

/** Where a run stood when it was cut: `step` of `total` accounts, why, and the battery level then. */
@Serializable
data class Checkpoint(val runId: String, val wfId: String, val step: Int, val total: Int, val ts: Long,
                      val reason: String, val level: Int)

@Serializable data class Multi(val accounts: List<String>)

/** A schedule starts a run every `everyMin` minutes unless paused. */
@Serializable data class Schedule(val everyMin: Int = 60, val paused: Boolean = false)

/** An automation: one run goes over `multi.accounts` in order. */
@Serializable data class Workflow(val id: String, val name: String, val multi: Multi? = null, val schedule: Schedule? = null)

@Serializable enum class Status { RUNNING, SUCCESS, FAILED, STOPPED }

/** `level` is "I", "W" or "E". */
@Serializable data class LogEntry(val ts: Long, val step: Int, val level: String, val msg: String)

/** One run of a workflow; `nextStep` is the index of the next account. */
@Serializable
data class RunRecord(val id: String = UUID.randomUUID().toString(), val wfId: String, val wfName: String,
                     val status: Status = Status.RUNNING, val nextStep: Int = 0, val startedAt: Long = now(),
                     val endedAt: Long? = null, val log: List<LogEntry> = emptyList())
