/*
 * The accessibility service through which the app sees and taps the Gmail screen. When the system
 * connects it, it becomes `instance`, sends each run left RUNNING (the app was restarted or updated)
 * to Power.recoverInterrupted, and starts its poll loop: Power.tick, the scheduler and a hub sync,
 * about once a minute on the main looper.
 */
package ai.deliveryman.operator

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class OperatorService : AccessibilityService() {
    companion object {
        @Volatile var instance: OperatorService? = null
        const val POLL_MS = 60_000L
    }

    val engine = Engine(this)
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            Power.tick(this@OperatorService)
            engine.schedule()
            Hub.syncNow()
            handler.postDelayed(this, POLL_MS)
        }
    }

    /** The nodes of the last `screen`, each with the view it came from, for `tap`. */
    @Volatile private var seen = emptyList<Pair<UiNode, AccessibilityNodeInfo>>()

    public override fun onServiceConnected() {
        instance = this
        for (r in Store.runs.value.filter { it.status == Status.RUNNING })
            Store.workflows.value.firstOrNull { it.id == r.wfId }?.let { Power.recoverInterrupted(this, r, it) }
        handler.post(poll)
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** The active window's nodes in tree order, ids without their "package:id/" prefix. */
    fun screen(): List<UiNode> {
        val out = mutableListOf<Pair<UiNode, AccessibilityNodeInfo>>()
        fun walk(a: AccessibilityNodeInfo?) {
            if (a == null) return
            val r = Rect().also { a.getBoundsInScreen(it) }
            out += UiNode(a.viewIdResourceName.orEmpty().substringAfter(":id/"), a.text?.toString().orEmpty(),
                a.contentDescription?.toString(), a.isClickable, listOf(r.left, r.top, r.right, r.bottom)) to a
            for (i in 0 until a.childCount) walk(a.getChild(i))
        }
        walk(rootInActiveWindow)
        seen = out
        return out.map { it.first }
    }

    /** Clicks the view that `n`, from the last `screen`, came from. */
    fun tap(n: UiNode) {
        seen.firstOrNull { it.first === n }?.second?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }
}
