package app.lorsaza.memo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.board
import app.lorsaza.memo.stubs.storeMemo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayInputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The editor from a memo's card: change it (text, screens, options, a photo) and send it, the refusals the server answers, and a version conflict. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneEditorTest {
    private val server = MemoServer().start()
    private val account = signedIn(server)
    private val kitchen = server.addScreen(account, "Kitchen")

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun sent(text: String, end: String = "2099-01-01T10:00") = server.storeMemo(
        Json.encodeToJsonElement(
            MemoNote(
                "m1", kitchen["id"]!!.jsonPrimitive.content, 1, "text", text, "light",
                MemoSchedule("2026-01-01T09:00", end, timeZone = "UTC"), status = "active", authorId = account.id,
            ),
        ).jsonObject,
    )

    private fun tap(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo().performClick()

    // Opens the memo's card menu, then the editor with the new text.
    private fun edit(from: String, to: String) {
        compose.shows(from)
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(to)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun changesAMemoForTwoScreensAndSendsIt() {
        server.addScreen(account, "Hall")
        sent("Milk")
        edit("Milk", "Milk and bread")
        tap("Reminder options")
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Mark as important"))).onFirst().performScrollTo().performClick()
        tap("Kitchen")
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        compose.onNode(isToggleable() and isOff()).performClick()
        tap("Done")
        tap("Add a photo")
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor("Replace photo")
        tap("Send")
        compose.shows("Milk and bread")
        val group = server.board.memos
        assertEquals(listOf(2, 2), group.map { it["version"]!!.jsonPrimitive.content.toInt() })
        assertEquals(setOf(JsonPrimitive(true)), group.map { it["important"] }.toSet())
        assertEquals(setOf("mixed"), group.map { it["type"]!!.jsonPrimitive.content }.toSet())
    }

    // The home's Write a Memo starts a new memo; its Send to picks the screens.
    @Test fun writesANewMemoFromTheHome() {
        server.addScreen(account, "Hall")
        compose.shows("Write a Memo")
        tap("Write a Memo")
        compose.onNode(hasSetTextAction()).performTextReplacement("Tea")
        tap("Kitchen")
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        compose.onNode(isToggleable() and isOff()).performClick()
        tap("Done")
        tap("Send")
        compose.shows("Tea")
        assertEquals(listOf("Tea", "Tea"), server.board.memos.map { it["text"]!!.jsonPrimitive.content })
    }

    @Test fun emptyMemoAndEndedScheduleAreRefused() {
        sent("Milk", end = "2020-01-01T10:00")
        edit("Milk", "")
        tap("Send")
        waitFor("Write something or add a photo.")
        compose.onNode(hasSetTextAction()).performTextReplacement("Bread")
        tap("Send")
        waitFor("This schedule has already ended.")
        assertEquals("Milk", server.board.memos.single()["text"]!!.jsonPrimitive.content)
    }

    @Test fun staleVersionOffersACopy() {
        sent("Milk")
        edit("Milk", "Bread")
        server.storeMemo(JsonObject(server.board.memos[0] + ("version" to JsonPrimitive(2))))
        tap("Send")
        waitFor("This Memo changed on another phone.")
        tap("Save a copy")
        tap("Send")
        compose.shows("Bread")
        assertEquals(listOf("Milk", "Bread"), server.board.memos.map { it["text"]!!.jsonPrimitive.content })
    }
}
