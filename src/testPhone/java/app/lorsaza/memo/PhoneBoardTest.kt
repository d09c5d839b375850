/*
 * Tests for the phone's signed-in home against an in-process MemoServer. signedIn registers
 * account u1, maps the session token access-1 to it and saves that session in the vault before the
 * activity launches. storeMemo builds note m<n>, "Memo <n>", for one screen. The compose shows
 * extension scrolls the home's scrollable list to the text and waits up to 10 seconds, failing on
 * timeout, so tests use it as an assertion. PhoneBoardTest covers screens, paging with a filter,
 * delivery details and a failed screens load. PhoneBoardFailedLoadTest starts with an unreadable
 * memo.
 */
package app.lorsaza.memo

import android.os.Looper
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DeviceKeyStore
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.board
import app.lorsaza.memo.stubs.storeMemo
import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The signed-in home: screens, the memo board with its pages and filter, a memo's details, and the refresh. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneBoardTest {
    private val server = MemoServer().start()
    /**
     * Signed in during construction, so the activity the rule launches already has a session.
     */
    private val account = signedIn(server)

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun memo(n: Int, screen: JsonObject, groupId: String? = null) = storeMemo(server, n, screen, groupId)

    /**
     * Returns nothing; it throws from waitUntil when the text never appears.
     */
    private fun shows(text: String) = compose.shows(text)

    @Test fun homeShowsTheScreensAndTheConnectPrompt() {
        shows("Connect a screen")
        shows("No Memos yet")
        // lastSeenAt set to now is what makes the screen show as Online.
        server.addScreen(account, "Kitchen", lastSeenAt = Instant.now().toString())
        // The screen was added after launch; moving the clock 6 seconds lets the home's refresh
        // loop fetch it again.
        compose.mainClock.advanceTimeBy(6_000)
        shows("Kitchen")
        shows("Online")
        shows("Connect a screen")
    }

    @Test fun boardPagesByCursorAndFiltersByScreen() {
        val kitchen = server.addScreen(account, "Kitchen")
        val hall = server.addScreen(account, "Hall")
        (1..24).forEach { memo(it, if (it == 1) hall else kitchen) }
        shows("Memo 24")
        shows("Memo 1")
        // The filter button is scrolled into view by its content description before it is clicked.
        compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasContentDescription("筛选"))
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hall").fetchSemanticsNodes().isNotEmpty() }
        // Hall appears more than once once the filter is open, and the last match is the one in
        // the filter.
        compose.onAllNodesWithText("Hall").onLast().performClick()
        // Memo 24 is on Kitchen, so its going away shows the filter applied, while Memo 1 on Hall
        // stays.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Memo 24").fetchSemanticsNodes().isEmpty() }
        shows("Memo 1")
        compose.onNodeWithText("No Memos match these filters.").assertDoesNotExist()
    }

    @Test fun memoDetailsShowDeliveryPerScreen() {
        val kitchen = server.addScreen(account, "Kitchen")
        val hall = server.addScreen(account, "Hall")
        memo(1, kitchen, groupId = "g1")
        server.storeMemo(buildJsonObject {
            // memo(2) stores the note and returns it; its entries are copied and the note is
            // stored again with synced set to false.
            memo(2, hall, groupId = "g1").forEach { (key, value) -> put(key, value) }
            put("synced", false)
        })
        shows("Memo 2")
        compose.onNodeWithText("Memo 2").performClick()
        shows("Waiting for delivery")
        // At least one On is shown next to the memo's delivery details.
        assertTrue(compose.onAllNodesWithText("On").fetchSemanticsNodes().isNotEmpty())
        // Opening a grouped memo requests its group, g1.
        compose.waitUntil(10_000) { server.log.contains("GET memo-groups/g1") }
    }

    // Screens the app can't read show the failed load with Try Again, which loads them again.
    @Test fun aFailedScreensLoadOffersTryAgain() {
        shows("Connect a screen")
        // A screen with only an id, which the test expects the app to fail to read.
        server.board.screens += account.id to buildJsonObject { put("id", "s0") }
        compose.mainClock.advanceTimeBy(6_000)
        // A substring that stops after the apostrophe, so either apostrophe form matches.
        shows("t load your screens.")
        // The clock moves a frame at a time from here, so the refresh loop's next pass stays seconds away.
        compose.mainClock.autoAdvance = false
        server.board.screens.clear()
        server.addScreen(account, "Kitchen")
        compose.onNodeWithText("Try Again").performClick()
        // The refresh loop is seconds away with the clock held, so Kitchen appearing within these
        // frames comes from Try Again.
        frames { compose.onAllNodesWithText("Kitchen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Couldn’t load your screens.").assertDoesNotExist()
    }

    // Waits at most two seconds of the app's clock.
    private fun frames(done: () -> Boolean) = assertTrue((1..120).any {
        compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); done()
    })
}

/** A signed-in account: the server knows its session and the phone has it saved. */
internal fun signedIn(server: MemoServer): MemoServer.Account {
    DeviceKeyStore.install()
    val account = MemoServer.Account("u1", "ada@example.com").also { server.accounts += it }
    // Requests carrying the token access-1 are served as this account.
    server.sessions["access-1"] = account.id
    // The saved session holds the access and refresh tokens and the user, so the app starts signed
    // in.
    MemoClient(ApplicationProvider.getApplicationContext()).vault.set(
        "memo_session", Json.encodeToString(MemoSession("access-1", "refresh-1", MemoUser(account.id, account.email))),
    )
    return account
}

/**
 * Note m<n>, version 1, active and synced, due 09:00 to 10:00 UTC on 2026-01-01, published now.
 * screen["id"]!! throws if the screen has no id.
 */
internal fun storeMemo(server: MemoServer, n: Int, screen: JsonObject, groupId: String? = null) = server.storeMemo(
    Json.encodeToJsonElement(
        MemoNote(
            "m$n", screen["id"]!!.jsonPrimitive.content, 1, "text", "Memo $n", "light",
            MemoSchedule("2026-01-01T09:00", "2026-01-01T10:00", timeZone = "UTC"),
            status = "active", synced = true, groupId = groupId, publishedAt = Instant.now().toString(),
        ),
    ).jsonObject,
)

// Waits for the text, scrolling the home down to it.
internal fun AndroidComposeTestRule<*, *>.shows(text: String) = waitUntil(10_000) {
    // runCatching turns a missing list, more than one scrollable node or text not yet there into
    // false, so waitUntil keeps trying.
    runCatching { onNode(hasScrollToKeyAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

/** A first page the app can't read shows Retry; the next pass of the refresh loop catches up. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneBoardFailedLoadTest {
    /**
     * The server starts before signedIn and addScreen, which need it.
     */
    private val server = MemoServer().start()
    private val kitchen = server.addScreen(signedIn(server), "Kitchen")

    init {
        // A memo with only an id and a screen, which the test expects the first page load to fail
        // on and show Retry.
        server.storeMemo(buildJsonObject { put("id", "m1"); put("displayId", kitchen["id"]!!) })
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun failedLoadOffersRetryAndTheLoopCatchesUp() {
        compose.shows("Retry")
        // A readable note under the same id, m1, so Retry can now load it.
        storeMemo(server, 1, kitchen)
        compose.onNodeWithText("Retry").performClick()
        compose.shows("Memo 1")
        storeMemo(server, 2, kitchen)
        // Memo 2 is added without a Retry; 6 seconds on the clock let the refresh loop's next pass
        // pick it up.
        compose.mainClock.advanceTimeBy(6_000)
        compose.shows("Memo 2")
    }
}
