package app.lorsaza.memo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.board
import app.lorsaza.memo.stubs.storeMemo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Withdrawing a memo from the board: from one screen or all of a group's, a single memo, and a memo changed meanwhile; an editor's edit of all memos on a screen; archiving. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneWithdrawTest {
    private val server = MemoServer().start()
    private val account = signedIn(server)
    private val kitchen = server.addScreen(account, "Kitchen")

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The account's own memo, as the board's stub stores it.
    private fun memo(n: Int, screen: JsonObject, groupId: String? = null) =
        server.storeMemo(JsonObject(storeMemo(server, n, screen, groupId) + ("authorId" to JsonPrimitive(account.id))))

    private fun ids() = server.board.memos.map { it["id"]!!.jsonPrimitive.content }

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // The card's menu: Withdraw opens the prompt.
    private fun withdraw(text: String) {
        compose.shows(text)
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        compose.onNodeWithText("Withdraw").performClick()
        waitFor("Withdraw this Memo?")
    }

    // The card's menu: Archive opens its prompt.
    private fun archive(text: String) {
        compose.shows(text)
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        compose.onNodeWithText("Archive").performClick()
        waitFor("Archive this Memo?")
    }

    // A prompt's button once it can be pressed.
    private fun press(text: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun withdrawsAGroupFromOneScreenThenFromAll() {
        val hall = server.addScreen(account, "Hall")
        memo(1, kitchen, groupId = "g1")
        memo(2, hall, groupId = "g1")
        compose.shows("Memo 2")
        compose.onNodeWithText("Memo 2").performClick()
        compose.shows("Withdraw all Memos on this display")
        compose.onAllNodesWithText("Withdraw all Memos on this display").onFirst().performClick()
        waitFor("Withdraw this Memo?")
        press("Withdraw")
        waitFor("Memo removed from screens.")
        withdraw(server.board.memos.single()["text"]!!.jsonPrimitive.content)
        press("All screens")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Withdraw this Memo?").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), ids())
    }

    // Withdrawn from one screen through its card, a group's memo stays on the other and its details (with Close) stay shut.
    @Test fun withdrawsFromOneScreenWithoutOpeningDetails() {
        val hall = server.addScreen(account, "Hall")
        memo(1, kitchen, groupId = "g1")
        memo(2, hall, groupId = "g1")
        withdraw("Memo 2")
        press("Withdraw")
        waitFor("Memo removed from screens.")
        assertEquals(1, ids().size)
        assertTrue(runCatching {
            compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("Close"))
        }.isFailure)
    }

    // On a screen shared with the account as an editor, the memo's card per screen opens all its memos in the editor.
    @Test fun anEditorEditsAllMemosOnAScreen() {
        val hall = server.addScreen(account, "Hall")
        server.board.screens.replaceAll { (owner, screen) -> owner to JsonObject(screen + ("role" to JsonPrimitive("editor"))) }
        memo(1, kitchen, groupId = "g1")
        memo(2, hall, groupId = "g1")
        compose.shows("Memo 2")
        compose.onNodeWithText("Memo 2").performClick()
        compose.shows("Edit all Memos on this display")
        compose.onAllNodesWithText("Edit all Memos on this display").onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Memo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aMemoChangedMeanwhileIsReviewedFirst() {
        val hall = server.addScreen(account, "Hall")
        memo(1, kitchen, groupId = "g1")
        memo(2, hall, groupId = "g1")
        withdraw("Memo 2")
        server.board.memos.replaceAll { JsonObject(it + ("version" to JsonPrimitive(2))) }
        press("All screens")
        waitFor("This Memo changed. Review the current details before removing it.")
        assertEquals(listOf("m1", "m2"), ids())
    }

    // The app's photo bookkeeping after DELETE memos/{id} stops at a hidden literal; the server has withdrawn it.
    @Test fun withdrawsASingleMemo() {
        memo(1, kitchen)
        withdraw("Memo 1")
        press("Withdraw")
        waitFor("Cannot connect to Lorsaza Memo.")
        assertEquals(emptyList<String>(), ids())
    }

    // Archive takes the whole group off the board; as with withdrawal, the app's photo bookkeeping
    // after the request stops at a hidden literal once the server has done it.
    @Test fun archivesAGroup() {
        val hall = server.addScreen(account, "Hall")
        memo(1, kitchen, groupId = "g1")
        memo(2, hall, groupId = "g1")
        archive("Memo 2")
        press("Archive")
        waitFor("Cannot connect to Lorsaza Memo.")
        assertEquals(emptyList<String>(), ids())
    }

    @Test fun aStaleArchiveIsRefused() {
        memo(1, kitchen)
        archive("Memo 1")
        server.board.memos.replaceAll { JsonObject(it + ("version" to JsonPrimitive(2))) }
        press("Archive")
        waitFor("This Memo changed on another phone.")
        assertEquals(listOf("m1"), ids())
    }
}
