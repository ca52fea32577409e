/*
 * Answers questions about the Gmail screen from a flat list of UiNode values: which account is
 * active, which accounts the menu offers, whether the drawer, a list or an open email is showing,
 * and which folder is on screen. Every function is stateless and takes the whole node list. The
 * folder checks build on the simpler ones: folderOpen calls drawerOpen, emailOpen, hasList, header
 * and emptyTexts, and landed wraps folderOpen with a looser test. Matching tries resource ids
 * first, then falls back to desc or text patterns and screen position. Any addresses returned are
 * lowercased.
 */
package ai.deliveryman.operator

/**
 * Pure parsers for Gmail's accessibility tree. No Android types so it's unit-testable on the JVM.
 */
object GmailUi {

    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    /**
     * Used only by header, to accept an id-less TextView as the folder title.
     */
    private val FOLDER_NAMES = setOf(
        "Spam", "Trash", "Bin", "Promotions", "Social", "Updates",
        "Purchases", "Forums", "Starred", "Snoozed", "Sent", "Drafts", "All mail",
        "Important", "Scheduled", "Outbox",
    )

    /**
     * Returns the first match in list order, or null.
     */
    private fun byId(n: List<UiNode>, vararg ids: String) = n.firstOrNull { it.id in ids }
    private fun allById(n: List<UiNode>, vararg ids: String) = n.filter { it.id in ids }

    // --- account ---

    /** Active account's email, read from the toolbar disc or, failing that, the account menu header. */
    fun currentAccount(n: List<UiNode>): String? {
        // Sources are tried in order: the disc desc, then the header's desc if the header node
        // exists, otherwise the secondary text; with none of these the result is null.
        val desc = byId(n, "selected_account_disc_gmail")?.desc
            ?: byId(n, "og_compact_header").let { header ->
                if (header != null) header.desc else byId(n, "og_compact_header_secondary_text")?.text
            }
            ?: return null
        // Null when the chosen text holds no address.
        return EMAIL.find(desc)?.value?.lowercase()
    }

    /** Whether the toolbar account button is on screen. */
    fun hasAccountButton(n: List<UiNode>): Boolean = byId(n, "selected_account_disc_gmail") != null

    /**
     * True for either menu container id, or for a selected-account view whose desc starts with
     * "Signed in as".
     */
    fun accountMenuOpen(n: List<UiNode>): Boolean = n.any {
        it.id == "og_compact_header" || it.id == "og_bento_menu_content_container" ||
            (it.id == "selected_account_view" && it.desc.orEmpty().startsWith("Signed in as"))
    }

    fun accountsInMenu(n: List<UiNode>): List<String> {
        // The linked set removes duplicates and keeps first-seen order, so the header address
        // comes first.
        val out = linkedSetOf<String>()
        byId(n, "og_compact_header_secondary_text")?.text
            ?.let { EMAIL.find(it)?.let { m -> out += m.value.lowercase() } }
        for (x in n) {
            when {
                x.id == "og_secondary_account_information" ->
                    EMAIL.find(x.text.orEmpty())?.let { out += it.value.lowercase() }
                x.id == "og_compact_header" || x.id == "selected_account_view" ->
                    if (x.desc.orEmpty().startsWith("Signed in as")) {
                        EMAIL.find(x.desc.orEmpty())?.let { out += it.value.lowercase() }
                    }
                x.desc.orEmpty().startsWith("Use ") && x.clickable ->
                    EMAIL.find(x.desc.orEmpty())?.let { out += it.value.lowercase() }
            }
        }
        return out.toList()
    }

    /** The tappable row that switches to `email`. */
    fun accountRow(n: List<UiNode>, email: String): UiNode? {
        // Matching is tried in priority order: exact secondary-info text, then a "Use " desc
        // containing the address, then any clickable desc containing it.
        n.firstOrNull { it.id == "og_secondary_account_information" && it.text.equals(email, true) }
            ?.let { return it }
        n.firstOrNull { it.desc.orEmpty().startsWith("Use ") && it.desc.orEmpty().contains(email, true) }
            ?.let { return it }
        return n.firstOrNull {
            // Excluding "Signed in as" keeps the already active account from being returned as a
            // switch row.
            it.clickable && it.desc.orEmpty().contains(email, true) && !it.desc.orEmpty().startsWith("Signed in as")
        }
    }

    // --- navigation drawer ---

    fun drawerOpen(n: List<UiNode>): Boolean {
        if (n.any { it.id == "hub_drawer_label_container" || it.id == "hub_drawer_label_title" }) return true
        // A non-clickable "title" node counts only while a drawer scroll container is present.
        if (n.any { it.id == "title" && !it.clickable &&
                n.any { x -> x.id == "navigation_drawer_scroll" || x.id == "drawer_list" } }) return true
        // a left-side folder title while no conversation rows are shown
        return n.any { it.id == "title" && it.text in setOf("Primary", "Spam", "All mail") && it.bounds[0] < 300 &&
            n.none { x -> x.id == "viewified_conversation_item_view" } }
    }

    /** The drawer row for `label`: a hub drawer label (desc = "Label" or "Label,...") or a fallback row. */
    fun drawerItem(n: List<UiNode>, label: String): UiNode? {
        // hub drawer: container desc is "Label" or starts with "Label,"
        n.firstOrNull { it.id == "hub_drawer_label_container" &&
                (it.desc.orEmpty().equals(label, true) || it.desc.orEmpty().startsWith("$label,", true)) }
            ?.let { return it }
        // Row lookup goes hub container desc, hub title text, exact "title" text, and finally a
        // clickable left-side desc.
        n.firstOrNull { it.id == "hub_drawer_label_title" && it.text.equals(label, true) }?.let { return it }
        // fallback: a node with id "title" whose text is exactly the label
        n.firstOrNull { it.id == "title" && it.text == label }?.let { return it }
        return n.firstOrNull { it.clickable && (it.desc.orEmpty().equals(label, true) ||
            it.desc.orEmpty().startsWith("$label,", true)) && it.bounds[0] < 300 }
    }

    /** Unread count for `label` from a drawer label's desc ("Inbox, 42 unread"). 0 when none shown. */
    fun unreadBadge(desc: String, label: String): Int =
        Regex("""^\s*${Regex.escape(label)}\s*,\s*(\d+)""", RegexOption.IGNORE_CASE)
            .find(desc)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    // --- folder list / reading pane ---

    fun hasList(n: List<UiNode>): Boolean =
        n.any { it.id == "thread_list_view" || it.id == "conversation_list_parent_frame" || it.id == "empty_view" }

    /**
     * item_pager is present only while a conversation is open.
     */
    fun emailOpen(n: List<UiNode>): Boolean = n.any { it.id == "item_pager" }

    fun rowCount(n: List<UiNode>): Int = n.count { it.id == "viewified_conversation_item_view" }

    /**
     * Resolution order is the folder-name id, then an id-less non-clickable folder word with left
     * edge under 150 and top in 200..700, then "Spam" inferred from the empty trash/spam banner.
     */
    private fun header(n: List<UiNode>): String? {
        byId(n, "conversation_list_folder_name")?.text?.let { return it }
        // a bare TextView near the top left restating the folder
        n.firstOrNull { it.id.isEmpty() && !it.clickable && it.text in FOLDER_NAMES &&
            it.bounds[0] < 150 && it.bounds[1] in 200..700 }?.let { return it.text }
        return if (n.any { it.id == "empty_trash_spam_text" && it.text.orEmpty().contains("Spam", true) }) "Spam" else null
    }

    /**
     * Only ids beginning with "empty_text" that carry non-blank text are kept.
     */
    private fun emptyTexts(n: List<UiNode>): List<String> =
        n.filter { it.id.startsWith("empty_text") && !it.text.isNullOrBlank() }.map { it.text }

    /** True when the open folder is `label`. Without a header, the empty-list copy is checked;
     *  for Primary a rendered row is also accepted as proof. */
    fun folderOpen(n: List<UiNode>, label: String): Boolean {
        // A folder counts only when a list is visible and neither the drawer nor an open email
        // covers it.
        if (drawerOpen(n) || emailOpen(n) || !hasList(n)) return false
        // A found header decides outright and ignores case: header "Spam" with label "spam" gives
        // true, and header "Sent" gives false.
        header(n)?.let { return it.equals(label, true) }
        val texts = emptyTexts(n)
        if (texts.isNotEmpty()) {
            if (texts.any { it.contains(label, true) }) return true
            // Primary's empty copy mentions "inbox" or "finished"
            return label.equals("Primary", true) &&
                texts.any { it.contains("inbox", true) || it.contains("finished", true) }
        }
        // With no header and no empty copy, only Primary is accepted, and only when at least one
        // conversation row exists.
        return label.equals("Primary", true) && rowCount(n) > 0
    }

    /** True when `label` is open, or a header-less list shows no other folder's empty copy. */
    fun landed(n: List<UiNode>, label: String): Boolean {
        if (folderOpen(n, label)) return true
        if (drawerOpen(n) || emailOpen(n) || !hasList(n)) return false
        // Any resolved header that did not match in folderOpen rules out landing.
        header(n)?.let { return false }
        // other folders advertise distinctive empty copy
        val markers = listOf("Spam", "Trash", "Promotions", "Social", "Updates", "Snoozed", "Sent", "Drafts")
        // For label "Primary", the empty text "Nothing in Spam" hits the Spam marker and gives
        // false, while an empty list with no copy gives true; a marker is skipped only when it
        // equals label exactly, case included.
        return emptyTexts(n).none { t -> markers.any { it != label && t.contains(it, true) } }
    }
}
