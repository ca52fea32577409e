/*
 * What the Robolectric tests share: a workflow over the Gmail stand-in's accounts, a wait for a run
 * to end, and a hub on 127.0.0.1 that the app's Hub is pointed at.
 */
package ai.deliveryman.operator

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

val ACCOUNTS = listOf("ann@example.com", "bob@example.com", "cat@example.com")
val WF = Workflow("wf1", "Inboxes", Multi(ACCOUNTS))

fun until(what: () -> Boolean) {
    repeat(200) { if (what()) return; Thread.sleep(100) }
    fail("timed out")
}

/** The newest run, once it has ended. */
fun awaitEnd(): RunRecord {
    until { Store.runs.value.lastOrNull()?.status.let { it != null && it != Status.RUNNING } }
    return Store.runs.value.last()
}

/** Keeps each sync's body; answers with `workflows`, `kill` and the commands queued since the last sync. */
class FakeHub(private val workflows: List<Workflow> = listOf(WF)) : AutoCloseable {
    val bodies = CopyOnWriteArrayList<String>()
    val commands = CopyOnWriteArrayList<String>()
    @Volatile var kill = false
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/sync") { ex ->
            bodies += ex.requestBody.readBytes().decodeToString()
            val cmds = commands.joinToString(",") { "\"$it\"" }.also { commands.clear() }
            val wf = Json.encodeToString(ListSerializer(Workflow.serializer()), workflows)
            val b = """{"workflows":$wf,"kill":$kill,"commands":[$cmds]}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }

    init {
        RuntimeEnvironment.getApplication().getSharedPreferences("hub", 0).edit()
            .putString("url", "http://127.0.0.1:${server.address.port}").commit()
    }

    /** How many times `text` was sent. */
    fun sent(text: String) = bodies.sumOf { Regex.escape(text).toRegex().findAll(it).count() }

    override fun close() = server.stop(0)
}
