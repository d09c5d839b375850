/*
 * Editor tests on the phone, each starting signed in with a Kitchen screen. sent stores m1 at
 * version 1, authored by the account, for Kitchen. edit opens m1's card menu and replaces its
 * text. addPhoto answers the picker with a content URI whose stream the test registers. The tests
 * send to two screens with options and a photo, set a daily repeat whose alarm rings, reserve a
 * private photo upload, write a new memo from the home, check refused sends and handle a version
 * conflict.
 */
package app.lorsaza.memo

import android.app.Activity
import android.app.AlarmManager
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
import app.lorsaza.memo.stubs.media
import app.lorsaza.memo.stubs.storeMemo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayInputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The editor from a memo's card: change it (text, screens, options, a photo, a repeat) and send it, its reminder, a private photo's upload, the refusals the server answers, and a version conflict. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneEditorTest {
    private val server = MemoServer().start()
    private val account = signedIn(server)
    private val kitchen = server.addScreen(account, "Kitchen")

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * end can put the schedule in the past, as emptyMemoAndEndedScheduleAreRefused does with 2020.
     */
    private fun sent(text: String, end: String = "2099-01-01T10:00") = server.storeMemo(
        Json.encodeToJsonElement(
            MemoNote(
                "m1", kitchen["id"]!!.jsonPrimitive.content, 1, "text", text, "light",
                MemoSchedule("2026-01-01T09:00", end, timeZone = "UTC"), status = "active", authorId = account.id,
            ),
        ).jsonObject,
    )

    /**
     * Scrolls first, so nodes below the fold of the 640dp-high screen can still be tapped.
     */
    private fun tap(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo().performClick()

    // Opens the memo's card menu, then the editor with the new text.
    private fun edit(from: String, to: String) {
        compose.shows(from)
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        compose.onNodeWithText("Edit").performClick()
        // onNode needs exactly one editable field in the editor; its text is replaced, not
        // appended to.
        compose.onNode(hasSetTextAction()).performTextReplacement(to)
    }

    private val photo = byteArrayOf(1, 2, 3)
    private val photoHash = com.jallador.core.sha256(photo)

    private fun addPhoto() {
        // The tap launches the picker; its result is delivered by hand below.
        tap("Add a photo")
        val uri = Uri.parse("content://media/photo/1")
        // The stream is registered before the result arrives, so the app finds bytes when it opens
        // the URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // RESULT_OK with the URI as data, answering the intent the picker was started with.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Replace photo shows that the app loaded the picked image.
        waitFor("Replace photo")
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun changesAMemoForTwoScreensAndSendsIt() {
        server.addScreen(account, "Hall")
        sent("Milk")
        edit("Milk", "Milk and bread")
        tap("Reminder options")
        // The toggle beside Mark as important in the reminder options.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Mark as important"))).onFirst().performScrollTo().performClick()
        tap("Kitchen")
        // Waits until exactly one toggle is off, the other screen in the list, and clicks it to
        // send to both screens.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        compose.onNode(isToggleable() and isOff()).performClick()
        tap("Done")
        addPhoto()
        tap("Send")
        compose.shows("Milk and bread")
        val group = server.board.memos
        // Both memos in the group are now at version 2, one more than the version sent.
        assertEquals(listOf(2, 2), group.map { it["version"]!!.jsonPrimitive.content.toInt() })
        assertEquals(setOf(JsonPrimitive(true)), group.map { it["important"] }.toSet())
        assertEquals(setOf("mixed"), group.map { it["type"]!!.jsonPrimitive.content }.toSet())
        // The photo is kept under the SHA-256 of its bytes, for the board and the screens' sync.
        assertEquals(setOf(JsonPrimitive(photoHash)), group.map { it["imageHash"] }.toSet())
        // The server keeps the uploaded bytes under images/ and the hash.
        assertArrayEquals(photo, server.raw["images/$photoHash"])
    }

    // A daily memo's next start is set as a reminder alarm, which rings as the in-app popup.
    @Test fun aDailyMemoRingsAtItsNextStart() {
        sent("Milk")
        edit("Milk", "Milk daily")
        tap("Repeat")
        compose.onNodeWithText("Daily").performClick()
        tap("Send")
        compose.shows("Milk daily")
        val alarms = shadowOf(compose.activity.getSystemService(AlarmManager::class.java))
        compose.waitUntil(30_000) { alarms.scheduledAlarms.isNotEmpty() }
        // The earliest alarm is the next start.
        val next = alarms.scheduledAlarms.minBy { it.triggerAtTime }
        // 9 × 3,600,000 ms within the day means 09:00 UTC, the schedule's start time.
        assertEquals(9 * 3_600_000L, next.triggerAtTime % 86_400_000)
        // That start must fall within the coming 24 hours.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() in 1..86_400_000)
        // Firing the alarm's PendingIntent brings up the in-app popup checked next.
        next.operation!!.send()
        waitFor("A Memo is starting on your display.")
    }

    // Where the server offers private photos, the photo's upload is reserved under the draft's upload id;
    // the plain-http address the stand-in grants fails verifiedMemoPhotoURL, so nothing is sent.
    @Test fun aPrivatePhotoIsReservedForItsUpload() {
        server.media.private = true
        // The restart makes the app request the config again, now with private media on; the wait
        // counts two GET config requests.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { server.log.count { it == "GET config" } == 2 }
        sent("Milk")
        edit("Milk", "Milk")
        addPhoto()
        tap("Send")
        waitFor("Cannot connect to Lorsaza Memo.")
        val reserved = server.media.uploads.values.single()
        // The reservation carries the photo's hash and its size, 3 bytes.
        assertEquals(listOf(photoHash, "3"), listOf("sha256", "bytes").map { reserved[it]!!.jsonPrimitive.content })
        // No memo was posted, because the upload step stopped the send.
        assertFalse(server.log.any { it.startsWith("POST memos") })
    }

    // The home's Write a Memo starts a new memo; its Send to picks the screens.
    @Test fun writesANewMemoFromTheHome() {
        server.addScreen(account, "Hall")
        compose.shows("Write a Memo")
        tap("Write a Memo")
        compose.onNode(hasSetTextAction()).performTextReplacement("Tea")
        tap("Kitchen")
        // Kitchen is already chosen, so the one toggle left off is Hall.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        compose.onNode(isToggleable() and isOff()).performClick()
        tap("Done")
        tap("Send")
        compose.shows("Tea")
        // One memo per chosen screen, both with the same text.
        assertEquals(listOf("Tea", "Tea"), server.board.memos.map { it["text"]!!.jsonPrimitive.content })
    }

    @Test fun emptyMemoAndEndedScheduleAreRefused() {
        sent("Milk", end = "2020-01-01T10:00")
        edit("Milk", "")
        // An empty text with no photo is refused before anything is sent.
        tap("Send")
        waitFor("Write something or add a photo.")
        compose.onNode(hasSetTextAction()).performTextReplacement("Bread")
        tap("Send")
        // Text alone is not enough: the schedule that ended in 2020 is refused next.
        waitFor("This schedule has already ended.")
        // The server still holds only the original memo, unchanged.
        assertEquals("Milk", server.board.memos.single()["text"]!!.jsonPrimitive.content)
    }

    @Test fun staleVersionOffersACopy() {
        sent("Milk")
        edit("Milk", "Bread")
        // The server's m1 now has version 2 while the open editor still has version 1, so the send
        // below conflicts.
        server.storeMemo(JsonObject(server.board.memos[0] + ("version" to JsonPrimitive(2))))
        tap("Send")
        waitFor("This Memo changed on another phone.")
        tap("Save a copy")
        // The copy is sent as a new memo, so the original Milk stays beside Bread.
        tap("Send")
        compose.shows("Bread")
        assertEquals(listOf("Milk", "Bread"), server.board.memos.map { it["text"]!!.jsonPrimitive.content })
    }
}
