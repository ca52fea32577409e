/*
 * GmailUi's jobs on node lists built here: the active account, the account menu, the drawer and
 * the folder on screen, each with the priority and fallback rules they rest on.
 */
package ai.deliveryman.operator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GmailUiTest {
    private fun n(id: String = "", text: String = "", desc: String? = null, click: Boolean = false, left: Int = 0) =
        UiNode(id, text, desc, click, listOf(left, 0, left + 100, 100))

    @Test fun g1ActiveAccount() {
        val disc = n("selected_account_disc_gmail", desc = "Signed in as Ann@Example.com")
        val header = n("og_compact_header", desc = "Signed in as bob@example.com")
        val secondary = n("og_compact_header_secondary_text", "cat@example.com")
        assertEquals("ann@example.com", GmailUi.currentAccount(listOf(header, disc)))
        assertEquals("bob@example.com", GmailUi.currentAccount(listOf(secondary, header)))
        assertEquals("cat@example.com", GmailUi.currentAccount(listOf(secondary)))
        // a header without desc hides the secondary text
        assertNull(GmailUi.currentAccount(listOf(n("og_compact_header"), secondary)))
        assertTrue(GmailUi.hasAccountButton(listOf(disc)))
        assertFalse(GmailUi.hasAccountButton(listOf(header)))
    }

    @Test fun g2AccountMenu() {
        val me = n("selected_account_view", desc = "Signed in as ann@example.com", click = true)
        val use = n(desc = "Use bob@example.com", click = true)
        val info = n("og_secondary_account_information", "Cat@example.com")
        val sec = n("og_compact_header_secondary_text", "dan@example.com")
        assertTrue(GmailUi.accountMenuOpen(listOf(me)))
        assertFalse(GmailUi.accountMenuOpen(listOf(n("selected_account_view", desc = "ann@example.com"))))
        assertEquals(listOf("dan@example.com", "ann@example.com", "bob@example.com", "cat@example.com"),
            GmailUi.accountsInMenu(listOf(me, use, info, sec, use)))
        assertSame(info, GmailUi.accountRow(listOf(n(desc = "Use cat@example.com"), info), "cat@example.com"))
        assertSame(use, GmailUi.accountRow(listOf(me, use), "bob@example.com"))
        assertNull(GmailUi.accountRow(listOf(me), "ann@example.com"))
    }

    @Test fun g3Drawer() {
        val inbox = n("hub_drawer_label_container", desc = "Inbox, 42 unread", click = true)
        val primary = n("title", "Primary")
        assertTrue(GmailUi.drawerOpen(listOf(inbox)))
        assertTrue(GmailUi.drawerOpen(listOf(primary)))
        assertFalse(GmailUi.drawerOpen(listOf(primary, n("viewified_conversation_item_view"))))
        assertFalse(GmailUi.drawerOpen(listOf(n("title", "Primary", left = 500))))
        assertSame(inbox, GmailUi.drawerItem(listOf(n("title", "Inbox"), inbox), "inbox"))
        val sent = n(desc = "Sent", click = true)
        assertSame(sent, GmailUi.drawerItem(listOf(sent), "Sent"))
        assertNull(GmailUi.drawerItem(listOf(n(desc = "Sent", click = true, left = 400)), "Sent"))
        assertEquals(42, GmailUi.unreadBadge(inbox.desc!!, "inbox"))
        assertEquals(0, GmailUi.unreadBadge("Inbox", "Inbox"))
    }

    @Test fun g4FolderOnScreen() {
        val list = n("thread_list_view")
        val row = n("viewified_conversation_item_view")
        assertEquals(2, GmailUi.rowCount(listOf(list, row, row)))
        assertTrue(GmailUi.folderOpen(listOf(list, row), "Primary"))
        assertFalse(GmailUi.folderOpen(listOf(row), "Primary"))
        assertFalse(GmailUi.folderOpen(listOf(list, row, n("item_pager")), "Primary"))
        assertFalse(GmailUi.folderOpen(listOf(list, row, n("hub_drawer_label_title")), "Primary"))
        val spam = n("conversation_list_folder_name", "Spam")
        assertTrue(GmailUi.folderOpen(listOf(list, spam), "spam"))
        assertFalse(GmailUi.landed(listOf(list, spam), "Primary"))
        assertTrue(GmailUi.folderOpen(listOf(list, n("empty_text", "You're all finished")), "Primary"))
        assertTrue(GmailUi.landed(listOf(list), "Primary"))
        assertFalse(GmailUi.landed(listOf(list, n("empty_text", "Nothing in Spam")), "Primary"))
    }
}
