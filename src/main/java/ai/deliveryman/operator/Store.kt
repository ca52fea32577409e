/*
 * The app's state: workflows and the kill switch as the hub last sent them, and the record of every
 * run. It lives in memory as StateFlows and in one JSON file that App.onCreate loads and every
 * change rewrites, so a run left RUNNING is still there after the app restarts.
 */
package ai.deliveryman.operator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

object Store {
    @Serializable
    private class State(val workflows: List<Workflow> = emptyList(), val runs: List<RunRecord> = emptyList(),
                        val kill: Boolean = false)

    val workflows = MutableStateFlow(emptyList<Workflow>())
    val runs = MutableStateFlow(emptyList<RunRecord>())
    val kill = MutableStateFlow(false)
    private var file: File? = null
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Reads `f`; a missing or unreadable file is an empty store. Later changes are written to it. */
    @Synchronized fun load(f: File) {
        file = f
        val s = runCatching { json.decodeFromString(State.serializer(), f.readText()) }.getOrDefault(State())
        workflows.value = s.workflows; runs.value = s.runs; kill.value = s.kill
    }

    /** Replaces the row with r's id, or appends r. */
    @Synchronized fun saveRun(r: RunRecord) {
        val l = runs.value
        runs.value = if (l.any { it.id == r.id }) l.map { if (it.id == r.id) r else it } else l + r
        write()
    }

    /** What the hub sent: the phone's workflows and the kill switch. */
    @Synchronized fun setFromHub(w: List<Workflow>, k: Boolean) {
        workflows.value = w; kill.value = k
        write()
    }

    private fun write() {
        file?.writeText(json.encodeToString(State.serializer(), State(workflows.value, runs.value, kill.value)))
    }
}
