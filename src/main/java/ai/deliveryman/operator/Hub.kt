/*
 * The link to the hub that commands this phone. Events, runs and command answers are queued and
 * sent together, with Power's last power event, by one sync at a time on a background thread; what
 * a failed send carried stays queued for the next sync. The hub answers with the phone's workflows,
 * the kill switch and commands ("resume"). The hub's address is the "url" setting of the "hub"
 * SharedPreferences.
 */
package ai.deliveryman.operator

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object Hub {
    /** The hub's answer to a sync. */
    @Serializable
    private class Answer(val workflows: List<Workflow> = emptyList(), val kill: Boolean = false,
                         val commands: List<String> = emptyList())

    private const val DEFAULT_URL = "http://localhost:8765"
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val queue = mutableListOf<JsonObject>()
    private val syncLock = Any()
    private lateinit var prefs: SharedPreferences

    fun init(c: Context) { prefs = c.getSharedPreferences("hub", Context.MODE_PRIVATE) }

    fun reportEvent(level: String, msg: String) = add("event") { put("level", level); put("msg", msg) }

    fun reportRun(run: RunRecord) = add("run") { put("run", json.encodeToJsonElement(RunRecord.serializer(), run)) }

    private fun add(type: String, body: JsonObjectBuilder.() -> Unit) {
        val o = buildJsonObject { put("type", type); put("ts", now()); body() }
        synchronized(queue) { queue += o }
    }

    fun syncNow() { thread { sync() } }

    /** Syncs and waits for it at most `ms`. */
    fun flushBlocking(ms: Long) { thread { sync() }.join(ms) }

    private fun sync() = synchronized(syncLock) {
        val items = synchronized(queue) { queue.toList() }
        val body = buildJsonObject {
            Power.statusJson()?.let { put("power", it) }
            put("items", JsonArray(items))
        }
        val answer = runCatching {
            val c = URL(prefs.getString("url", DEFAULT_URL) + "/sync").openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 10000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            json.decodeFromString(Answer.serializer(), c.inputStream.bufferedReader().use { it.readText() })
        }.getOrNull() ?: return
        synchronized(queue) { queue.subList(0, items.size).clear() }
        Store.setFromHub(answer.workflows, answer.kill)
        for (cmd in answer.commands) {
            val svc = OperatorService.instance
            val reply = when {
                cmd != "resume" -> "fail: unknown command"
                svc == null -> "fail: the operator service is not connected"
                else -> Power.resumeFromHub(svc)
            }
            add("answer") { put("command", cmd); put("answer", reply) }
        }
        if (answer.commands.isNotEmpty()) syncNow()
    }
}
