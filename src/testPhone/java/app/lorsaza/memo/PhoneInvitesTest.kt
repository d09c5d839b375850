/*
 * Drives MainActivity's invite dialog for one screen named Kitchen against a started MemoServer
 * stub, then checks both the dialog's text and the stub's room state. JUnit builds a new instance
 * for each test, so each test gets its own server, signed-in owner, screen and second account
 * before the rule launches the activity. openRoom waits for the board and reopens the dialog until
 * its body shows, and createLink builds on it and returns the one invite the stub recorded. Tests
 * then change the stub directly, by redeeming or by clearing screens, to reach the states the
 * dialog must show.
 */
package app.lorsaza.memo

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.RoomState
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.board
import app.lorsaza.memo.stubs.redeemInvite
import app.lorsaza.memo.stubs.rooms
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A screen's room from its card: invite links, open invitations, members, cancelling and removing. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class PhoneInvitesTest {
    /**
     * Started per test instance, so rooms, invites and members never carry over between tests.
     */
    private val server = MemoServer().start()
    /**
     * Holds the screen's JSON as the stub returned it; editorIsRevoked reads its "id" to make a
     * member.
     */
    private val kitchen = server.addScreen(signedIn(server), "Kitchen")
    /**
     * Registered on the stub but never signed in on the phone; it only redeems invites or is made
     * a member from the test side.
     */
    private val bob = MemoServer.Account("u2", "bob@example.com").also { server.accounts += it }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Exact text match, not a substring, checked over every node currently composed.
     */
    private fun present(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws after the timeout, which openRoom turns into a retry through runCatching.
     */
    private fun waitFor(text: String, millis: Long = 30_000) = compose.waitUntil(millis) { present(text) }

    // Buttons stay disabled while the dialog's request runs.
    private fun click(text: String) {
        // Waiting for an enabled match, not just any match, keeps the tap from landing while a
        // request is still running.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // When the row and a confirmation dialog both carry the label, the last match is the
        // dialog's; the second "Cancel invite" tap relies on this.
        compose.onAllNodes(hasText(text) and isEnabled()).onLast().performClick()
    }

    private fun openRoom() {
        // The card moves while the board loads, so the icon is tapped once the board is in.
        waitFor("No Memos yet")
        // assertExists throws while the icon is missing; runCatching turns that into false so the
        // wait keeps polling.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithContentDescription("Invite to Kitchen").assertExists() }.isSuccess }
        // The test rule resumes the dialog's first load on OkHttp's thread; landing while the dialog's window first
        // composes, it leaves "Checking this room…" standing (a device resumes on the main thread): the dialog is opened again.
        repeat(3) {
            compose.onNodeWithContentDescription("Invite to Kitchen").performClick()
            if (runCatching { waitFor("Create a new link when someone new needs access.", 10_000) }.isSuccess) return
            // Back dismisses the stuck dialog so the next tap opens a fresh one.
            Espresso.pressBack()
        }
        waitFor("Create a new link when someone new needs access.")
    }

    private fun createLink(): RoomState.Invite {
        openRoom()
        click("Create invite link")
        waitFor("Share link")
        // single() fails if the tap left zero invites or more than one.
        return server.rooms.invites.single()
    }

    @Test fun inviteLinkIsSharedAndShowsAsOpen() {
        val invite = createLink()
        assertEquals("pending", invite.state)
        compose.onNodeWithText("Cancel invite").assertExists()
        click("Share link")
        // The started intent is a chooser, so the share intent itself is read from its
        // EXTRA_INTENT.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url}/invite/${invite.code}", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun redeemedInviteShowsItsEditorAndUsedState() {
        val invite = createLink()
        // Redeemed only on the stub, so the open dialog learns of it only after Refresh.
        server.redeemInvite(bob, invite.code)
        click("Refresh")
        waitFor("• bob@example.com")
        compose.onNodeWithText("Used").assertExists()
        compose.onNodeWithText("Create invite link").assertExists()
        // The owner is listed by the server but is no editor to remove.
        compose.onNodeWithText("Remove ada@example.com").assertDoesNotExist()
    }

    @Test fun cancelledInvitationIsRemovedAndNoLongerRedeems() {
        val invite = createLink()
        click("Cancel invite")
        waitFor("Cancel this invitation?")
        // This tap hits the confirmation dialog's button, which shares the row's label.
        click("Cancel invite")
        waitFor("Removed")
        compose.onNodeWithText("Create invite link").assertExists()
        assertEquals("canceled", invite.state)
        // A canceled code must make the stub's redeem throw Failure.
        assertThrows(MemoServer.Failure::class.java) { server.redeemInvite(bob, invite.code) }
    }

    @Test fun editorIsRevoked() {
        // The second account becomes a member on the stub before the dialog loads, so it appears
        // in the first list.
        server.rooms.members += RoomState.Member(kitchen["id"]!!.jsonPrimitive.content, bob, server.now())
        openRoom()
        click("Remove bob@example.com")
        click("Remove access")
        // Passes once the "People with access" heading is gone, meaning no member is left to list.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("People with access").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.rooms.members.isEmpty())
    }

    @Test fun failureShowsTheServersMessage() {
        openRoom()
        // Screens are cleared after the dialog loaded, so only the create request meets the
        // missing screen and its error text reaches the dialog.
        server.board.screens.clear()
        click("Create invite link")
        waitFor("Screen not found.")
        assertTrue(server.rooms.invites.isEmpty())
    }
}
