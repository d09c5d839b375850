/*
 * Drives MainActivity's sign-in, registration, email-change and sign-out screens under Robolectric
 * at a fixed phone size, against an in-process MemoServer whose accounts, sessions, code outbox
 * and request log each test both sets up and checks. Every UI test calls start first; it waits for
 * the sign-in title, and the helpers built on until idle Compose and poll for up to 30 s, so steps
 * that wait on the server need no sleeps. Codes are read back from the server's outbox with
 * lastCode. The app's resend countdown is moved with compose.mainClock, and the server's code
 * expiry with server.now.
 */
package app.lorsaza.memo

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.lorsaza.memo.stubs.DeviceKeyStore
import app.lorsaza.memo.stubs.GoogleCredentialStandIn
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.auth
import app.lorsaza.memo.stubs.lastCode
import app.lorsaza.memo.stubs.providerPage
import app.lorsaza.memo.stubs.revokeSessions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Each sign-in job from MainActivity against the stub server, then the rules they rest on. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneSignInTest {
    /**
     * Field initializers run before the rule launches the activity, so the server is already
     * answering when MainActivity starts; JUnit builds a new instance, and so a new server, for
     * each test.
     */
    private val server = MemoServer().start()
    /**
     * Runs in each new test instance, before the compose rule launches MainActivity.
     */
    init { DeviceKeyStore.install() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun start() {
        GoogleCredentialStandIn.install(compose.activity)
        // Moves Compose's test clock 5 s ahead, so UI work scheduled in that span runs before the
        // sign-in title is looked for.
        compose.mainClock.advanceTimeBy(5_000)
        see("Sign in to Memo")
    }

    /**
     * Idling before each check lets pending recompositions and server replies land; waitUntil
     * throws once 30,000 ms pass without the condition holding.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * Matching by substring lets a prefix such as "Resend code in" match a longer label. On a
     * timeout it prints the merged semantics tree and the server log, then rethrows the failure.
     */
    private fun see(text: String) = try { until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot(useUnmergedTree = false).printToString()); println(server.log); throw e }

    /**
     * Scrolling first reaches buttons below the 640dp screen; onNodeWithText needs exactly one
     * exact match, so text shown twice fails here.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // Waits for the field: the step before it may still be waiting on the server.
    private fun type(label: String, value: String) {
        until { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
    }

    /**
     * The code entry is found by its content description, not by a text label.
     */
    private fun code(): SemanticsNodeInteraction = compose.onNode(hasContentDescription("Verification code"))

    /**
     * Writes the account straight into the server, skipping registration; the default password is
     * the one passwordSignIn types.
     */
    private fun account(email: String, password: String = "memo2024") =
        MemoServer.Account(server.id(), email).also { it.password = password; server.accounts += it }

    private fun passwordSignIn(email: String) {
        start()
        type("Email", email)
        type("Password", "memo2024")
        tap("Sign in")
        see("Sign out")
    }

    private fun recreate() {
        // Destroys and rebuilds the activity, so a test can check what outlives the activity: a
        // kept session, or none after sign-out.
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
    }

    @Test fun registersWithACodeAPasswordAndAName() {
        start()
        tap("Create account")
        type("Email", "ann@example.com")
        tap("Send verification code")
        see("Resend code")
        // The code comes from the server's outbox, as if read from the email.
        code().performTextInput(server.lastCode("ann@example.com"))
        tap("Verify email")
        see("Confirm password")
        type("Password", "memo2024")
        type("Confirm password", "memo2024")
        tap("Continue")
        see("Display name")
        type("Display name", "Ann")
        tap("Create account")
        see("Sign out")
        see("ann@example.com")
        // The server must hold exactly one account, with the name and password entered in the
        // flow.
        assertEquals("Ann", server.accounts.single().name)
        assertEquals("memo2024", server.accounts.single().password)
    }

    @Test fun signsInWithAnEmailCodeAfterCancellingAndResending() {
        account("bo@example.com")
        start()
        tap("Sign in with an email code")
        type("Email", "bo@example.com")
        tap("Send sign-in code")
        see("Resend code in")
        tap("Use a different email")
        see("Send sign-in code")
        // Cancelling must remove the challenge on the server, not just leave the code screen.
        assertTrue(server.auth.challenges.isEmpty())
        // The server answers each send with retryAfter 60, so 61 s on the test clock moves past
        // that wait before sending again.
        compose.mainClock.advanceTimeBy(61_000)
        tap("Send sign-in code")
        see("Resend code in")
        compose.mainClock.advanceTimeBy(61_000)
        tap("Resend code")
        // Three codes in all: the cancelled send, the second send and the resend; lastCode then
        // takes the newest.
        until { server.auth.outbox.size == 3 }
        code().performTextInput(server.lastCode("bo@example.com"))
        tap("Verify and sign in")
        see("Sign out")
    }

    @Test fun signsInWithAPasswordKeepsTheSessionAndSignsOut() {
        account("cy@example.com")
        passwordSignIn("cy@example.com")
        recreate()
        see("Sign out")
        // Waits for a second GET account in the server log, expecting the rebuilt activity to load
        // the account again with the kept session.
        until { server.log.count { it == "GET account" } == 2 }
        tap("Sign out")
        see("Sign in to Memo")
        // Logout removes the refresh token and its access token's session, leaving the server with
        // no sessions.
        assertTrue(server.sessions.isEmpty())
        recreate()
        // After sign-out nothing is kept, so a rebuilt activity opens on sign-in.
        see("Sign in to Memo")
    }

    @Test fun changesTheEmailWithCodesToBothAddresses() {
        account("di@example.com")
        passwordSignIn("di@example.com")
        tap("Email address")
        see("We’ll send a verification code to di@example.com.")
        // The first code goes to the current address; its proof unlocks entering the new one.
        tap("Send code")
        see("Resend code")
        code().performTextInput(server.lastCode("di@example.com"))
        tap("Continue")
        type("Email", "dee@example.com")
        // Passes the 60 s resend wait left by the first code before a code is sent to the new
        // address.
        compose.mainClock.advanceTimeBy(61_000)
        tap("Send code")
        see("Resend code")
        code().performTextInput(server.lastCode("dee@example.com"))
        tap("Continue")
        see("Sign out")
        see("dee@example.com")
        // Waits until the old address is gone from the screen, not only until the new one shows.
        until { compose.onAllNodesWithText("di@example.com", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("dee@example.com", server.accounts.single().email)
    }

    // Google's token comes back from the stand-in, but the nonce hash the app sends is blank
    // (memoProviderNonceHash's format string is a hidden literal), so the server refuses it.
    @Test fun googleSignInReachesTheServerWithTheCredentialManagerToken() {
        start()
        tap("Continue with Google")
        see("The identity could not be verified.")
        // The refusal alone would not show that the app called the server; the log entry does.
        assertTrue("POST auth/id-token" in server.log)
    }

    // The Custom Tab does not open (memoProviderWebAllowed's split and hosts are hidden literals);
    // the test plays the browser: the provider page answers the deep link back into MainActivity.
    @Test fun providerSignInComesBackThroughTheDeepLink() {
        start()
        tap("Continue with Apple")
        // Waits until the app's oauth-start call has recorded the provider page.
        until { server.auth.page != null }
        val callback = server.providerPage(server.auth.page!!, "eve@example.com")
        // Hands the callback deep link to the running activity as a new intent, the way a browser
        // redirect would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        // The address has no account yet, so the server asks for a profile and the display-name
        // step shows.
        see("Display name")
        type("Display name", "Eve")
        tap("Create account")
        see("Sign out")
        assertEquals("Eve", server.accounts.single().name)
    }

    @Test fun wrongExpiredCodesAndShortPasswordsAreRefused() {
        start()
        tap("Create account")
        type("Email", "fay@example.com")
        tap("Send verification code")
        see("Resend code")
        val sent = server.lastCode("fay@example.com")
        // Picks whichever of two fixed codes differs from the one sent, so the entry is always
        // wrong.
        code().performTextInput(if (sent == "000000") "111111" else "000000")
        tap("Verify email")
        see("That code isn't right.")
        // Puts only the server's clock 11 minutes ahead, past the ten-minute expiry; the server
        // then drops the challenge, so a fresh code is needed.
        server.now = { System.currentTimeMillis() + 11 * 60_000 }
        code().performTextInput(sent)
        tap("Verify email")
        see("This code has expired.")
        // Restores the real server clock before the resend, so the new code is not born expired.
        server.now = System::currentTimeMillis
        compose.mainClock.advanceTimeBy(61_000)
        tap("Resend code")
        // Two codes: the first send and this resend.
        until { server.auth.outbox.size == 2 }
        code().performTextInput(server.lastCode("fay@example.com"))
        tap("Verify email")
        see("Confirm password")
        // Six characters, below the eight required. The message shows without pressing Continue,
        // so the app checks the password itself and keeps Continue disabled.
        type("Password", "short1")
        see("Use at least 8 characters with letters and numbers only.")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
    }

    @Test fun aRevokedSessionReturnsToSignIn() {
        account("gus@example.com")
        passwordSignIn("gus@example.com")
        // Removes every session and refresh token of the account on the server, while the app
        // still holds its tokens.
        server.revokeSessions("gus@example.com")
        recreate()
        // With its kept session refused, the rebuilt activity falls back to sign-in.
        see("Sign in to Memo")
    }
}
