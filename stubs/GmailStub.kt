/*
 * Gmail stand-in, for the start example (Phone) and the tests: under Robolectric it gives
 * OperatorService a plain screen as its active window. The screen shows the account disc naming the
 * active address; clicking the disc opens the account menu ("Signed in as" header and one "Use"
 * row per other address), and clicking a row makes that address active and shows the disc again.
 * Only what the Engine reads and clicks.
 */
package ai.deliveryman.operator

import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf

class GmailStub(private val svc: OperatorService, private val accounts: List<String>) {
    @Volatile private var active = accounts.first()

    init { show(menu = false) }

    private fun show(menu: Boolean) {
        val root = node("", null, null)
        val rows = if (!menu) listOf(node("selected_account_disc_gmail", "Signed in as $active") { show(menu = true) })
            else listOf(node("og_compact_header", "Signed in as $active", null)) +
                accounts.filter { it != active }.map { a -> node("", "Use $a") { active = a; show(menu = false) } }
        rows.forEach { shadowOf(root).addChild(it) }
        shadowOf(svc).setRootInActiveWindow(root)
    }

    /** A node that is clickable when it has `onClick`. */
    private fun node(id: String, desc: String?, onClick: (() -> Unit)?) = AccessibilityNodeInfo.obtain().apply {
        if (id.isNotEmpty()) viewIdResourceName = "com.google.android.gm:id/$id"
        contentDescription = desc
        isClickable = onClick != null
        shadowOf(this).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) onClick?.invoke()
            onClick != null
        }
    }
}
