/*
 * Signs in a password account seeded on the stub, then drives each profile job on MainActivity:
 * the name, the avatar through a faked picker result, account deletion with an emailed code,
 * feedback, text size and language. DeviceKeyStore.install runs in init, before the rule launches
 * the activity. until calls waitForIdle on every poll, and see matches text as a substring and
 * dumps the tree and the server log when it times out. The conflict tests call touchProfile on the
 * stub first, so the phone's next profile write is refused and the profile is read again.
 */
package app.lorsaza.memo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DeviceKeyStore
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.finishDeletions
import app.lorsaza.memo.stubs.lastCode
import app.lorsaza.memo.stubs.profiles
import app.lorsaza.memo.stubs.touchProfile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each account job from MainActivity against the stub server, then a wrong deletion code and an avatar conflict. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneProfileTest {
    private val server = MemoServer().start()
    /**
     * The id comes from the stub, and password and name are set before the account is added, so
     * sign-in and the profile title find them.
     */
    private val ann = MemoServer.Account(server.id(), "ann@example.com").also {
        it.password = "memo2024"; it.name = "Ann"; server.accounts += it
    }
    /**
     * Runs during construction, so before the rule launches MainActivity.
     */
    init { DeviceKeyStore.install() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Draining pending UI work before each check keeps the condition from reading a stale tree.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * substring = true makes see("Ann") pass on "Ann Lee" as well; signIn uses an exact match to
     * check the plain name.
     */
    private fun see(text: String) = try { until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot(useUnmergedTree = false).printToString()); println(server.log); throw e }

    /**
     * onNodeWithText needs exactly one exact match, or the tap fails.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Dialog buttons: a dialog's window doesn't scroll. */
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)

    private fun signIn() {
        // Moves the compose clock 5 s before looking for the sign-in screen.
        compose.mainClock.advanceTimeBy(5_000)
        see("Sign in to Memo")
        type("Email", ann.email)
        type("Password", "memo2024")
        tap("Sign in")
        see("Modify name")
        // The title shows the profile's name once it is read.
        until { compose.onAllNodesWithText("Ann").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Taps the avatar and answers the picker with a small photo, as the system's picker would. */
    private fun pickPhoto() {
        val file = File(compose.activity.cacheDir, "me.png")
        // A 40×30 PNG is written to the cache, and its file Uri becomes the picker's answer.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The avatar takes a tap once nothing is running.
        until { compose.onAllNodes(hasContentDescription("Change profile photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Change profile photo")).performScrollTo().performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The next activity started for a result is taken as the picker and answered RESULT_OK
        // with the file.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun sendDeletionCode() {
        tap("Delete account")
        tap("Send deletion code")
        see("Verify deletion")
    }

    @Test fun changesTheNameAndThePhotoThenRemovesIt() {
        signIn()
        see("Ann")
        tap("Modify name")
        // Cleared first because performTextInput appends to the current text.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextClearance()
        type("Name", "Ann Lee")
        tap("保存")
        until { ann.name == "Ann Lee" }
        see("Ann Lee")
        pickPhoto()
        see("Profile photo updated.")
        // The stub stores a JPEG data URL even though a PNG was picked.
        assertTrue(server.profiles.avatars.getValue(ann.id).startsWith("data:image/jpeg;base64,"))
        tap("Modify name")
        tap("Remove photo")
        see("Profile photo removed.")
        assertTrue(server.profiles.avatars.isEmpty())
    }

    @Test fun deletesTheAccountWithACodeThenChecksItsStatus() {
        signIn()
        sendDeletionCode()
        // The stub's last code for this email is the one the app just asked for.
        compose.onNode(hasContentDescription("Verification code")).performTextInput(server.lastCode(ann.email))
        tap("Verify deletion")
        see("Delete this phone only")
        tap("Delete this phone only")
        see("Your account is being deleted.")
        see("Sign in to Memo")
        // Accounts and sessions must both be empty on the stub once the phone reports the
        // deletion.
        assertTrue(server.accounts.isEmpty() && server.sessions.isEmpty())
        // Ends the stub's pending deletions, so the status check that follows reports the account
        // as deleted.
        server.finishDeletions()
        see("Check deletion status")
        tap("Check deletion status")
        see("Your account was deleted.")
    }

    @Test fun sendsFeedback() {
        signIn()
        tap("Send feedback")
        type("Your feedback", "The board is lovely.")
        tap("Send")
        see("Thanks. Your feedback was sent.")
        assertEquals(ann.id to "The board is lovely.", server.profiles.feedback.values.single())
    }

    @Test fun setsTheTextSizeAndTheLanguageAndOpensTheAccountRows() {
        // The memo is stored before sign-in, so the board shows it when the text size is checked.
        storeMemo(server, 1, server.addScreen(ann, "Kitchen"))
        signIn()
        tap("Memo text size · Standard")
        // Progress 3 is the Extra large step; it is kept as 3 under memo_text_size and shows as
        // 30.sp on the memo cards.
        compose.onNode(hasContentDescription("Memo text size")).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        press("Done")
        see("Memo text size · Extra large")
        // The memo cards take the chosen size.
        compose.shows("Memo 1")
        val layout = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's layout, from which the applied font size is
        // read.
        compose.onNodeWithText("Memo 1").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertEquals(30.sp, layout.single().layoutInput.style.fontSize)
        compose.shows("Language")
        // 0 is returned only if nothing was saved under the key.
        assertEquals(3, compose.activity.getSharedPreferences("memo_phone", Context.MODE_PRIVATE).getInt("memo_text_size", 0))
        tap("Language")
        press("简体中文")
        see("修改名称")
        assertEquals("zh-Hans-CN", MemoLanguage.tag)
        // Switched back on the UI thread so the next steps find English text.
        compose.runOnUiThread { MemoLanguage.select("en-US") }
        tap("Change password")
        see("We’ll send a verification code to ann@example.com.")
    }

    @Test fun aWrongDeletionCodeKeepsTheAccount() {
        signIn()
        sendDeletionCode()
        // If the issued code is "000000" the test types "111111", otherwise "000000", so the typed
        // code always differs from the real one.
        val wrong = if (server.lastCode(ann.email) == "000000") "111111" else "000000"
        compose.onNode(hasContentDescription("Verification code")).performTextInput(wrong)
        tap("Verify deletion")
        see("That code isn't right.")
        assertTrue(ann in server.accounts)
        compose.onNodeWithText("Delete this phone only").assertDoesNotExist()
    }

    @Test fun anAvatarConflictReloadsTheProfileForTheNextTry() {
        signIn()
        server.touchProfile(ann)
        pickPhoto()
        see("Your profile changed elsewhere. Try again.")
        // Exactly two reads: the one at sign-in and the reload after the refused upload.
        assertEquals(2, server.log.count { it == "GET account" })
        pickPhoto()
        see("Profile photo updated.")
    }

    @Test fun aNameConflictReloadsTheProfileForTheNextTry() {
        signIn()
        server.touchProfile(ann)
        tap("Modify name")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextClearance()
        type("Name", "Ann Lee")
        tap("保存")
        see("Your profile changed elsewhere. Try again.")
        // The second save goes through because the refused one reloaded the profile.
        tap("保存")
        until { ann.name == "Ann Lee" }
    }
}
