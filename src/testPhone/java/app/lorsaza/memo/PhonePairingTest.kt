/*
 * Plays both sides of screen pairing: the display side through raw HTTP POSTs to the stub's
 * display endpoints, and the phone side through MainActivity's Compose UI. pairedScreen chains the
 * steps in the order they must happen: the display asks for a code, the phone enters it and waits
 * on "Confirm on …", the display confirms, the compose clock moves on 6 s, and the connected
 * prompt is closed. waitFor idles Robolectric's main looper between checks, and on timeout prints
 * the semantics tree and the server log before rethrowing. Later tests change the stub's board
 * directly to force conflicts, or read it to check what the phone sent.
 */
package app.lorsaza.memo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.board
import app.lorsaza.memo.stubs.display
import app.lorsaza.memo.stubs.replacements
import com.google.zxing.client.android.Intents
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pairing a screen from the phone (code, scanned link, cancel, refused codes), writing its first memo, and caring for a paired one. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class PhonePairingTest {
    private val server = MemoServer().start()
    /**
     * The signed-in account; the scanned-link test expects it as the owner of the claimed pairing.
     */
    private val account = signedIn(server)

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The display's side, through the stub's display endpoints: ask for a code, then confirm the phone's claim.
    private fun displayCall(path: String, body: String): JsonObject {
        // Goes to the stub's URL directly, outside the app, as the display itself would.
        val connection = URL("${server.url}/v1/memo/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // A missing "data" key throws through !!; HttpURLConnection's inputStream throws on an
        // error status, so a refused display call fails the test here.
        return Json.parseToJsonElement(connection.inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
    }

    private fun showCode(name: String): JsonObject {
        // The challenge is the URL-safe, unpadded Base64 of the SHA-256 of "v1", the same string
        // confirm later sends as its verifier.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest("v1".toByteArray()))
        // The display reports a fixed zone; setsTheScreenToThePhonesTimeZone later expects the
        // phone's own zone to replace it.
        return displayCall("display/pairings", """{"challenge":"$challenge","settings":{"name":"$name","timeZone":"Asia/Tokyo"}}""")
    }

    /**
     * Posts to the confirm path of the pairing named by the "id" that showCode returned.
     */
    private fun confirm(code: JsonObject) = displayCall("display/pairings/${code["id"]!!.jsonPrimitive.content}/confirm", """{"verifier":"v1"}""")

    /**
     * Reads a key's string content, as in "code".of(json); a missing key throws.
     */
    private fun String.of(json: JsonObject) = json[this]!!.jsonPrimitive.content

    private fun shows(text: String) = compose.shows(text)

    /**
     * Runs through waitFor, so the main looper is idled on every check.
     */
    private fun appears(node: SemanticsMatcher) = waitFor { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        appears(hasText(text) and isEnabled())
        // Scrolls before tapping because the target may sit below the visible part of the page.
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performScrollTo().performClick()
    }

    // A card's icon takes a tap once nothing is running.
    private fun tapIcon(description: String) {
        appears(hasContentDescription(description) and isEnabled())
        // onNode needs exactly one enabled match; two cards carrying the same description would
        // fail here.
        compose.onNode(hasContentDescription(description) and isEnabled()).performScrollTo().performClick()
    }

    private fun enterCode(code: String) {
        click("Connect a screen")
        // The field is found by its content description, and the typed code is appended to
        // whatever the field already holds.
        compose.onNodeWithContentDescription("Pairing code").performScrollTo().performTextInput(code)
        click("Connect screen")
    }

    // A screen paired through the stub, as the phone sees it once the display confirmed.
    private fun pairedScreen(next: String = "Not now"): JsonObject {
        val code = showCode("Kitchen")
        enterCode("code".of(code))
        shows("Confirm on Kitchen")
        confirm(code)
        // Moves the compose main clock 6 s so time-driven work waiting on the confirmation runs
        // without real waiting.
        compose.mainClock.advanceTimeBy(6_000)
        shows("Kitchen is connected")
        click(next)
        // Stub screens are pairs whose second part is the screen JSON; single() asserts exactly
        // one screen was paired.
        return server.board.screens.single().second
    }

    private fun openSettings() {
        tapIcon("Edit Kitchen")
        shows("Room name (optional)")
    }

    private fun save() = click("Save")

    // Waits for the server's state, running the phone's queued work meanwhile.
    private fun waitFor(check: () -> Boolean) = try { compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() } }
        catch (e: Throwable) { println(compose.onRoot().printToString()); println(server.log); throw e }

    @Test fun pairsByCodeOnceTheScreenConfirms() {
        val screen = pairedScreen()
        assertEquals("Kitchen", "name".of(screen))
        // The connected prompt must be gone once "Not now" was tapped.
        compose.onNodeWithText("Kitchen is connected").assertDoesNotExist()
        shows("Kitchen")
    }

    // The Connect a screen panel stays below the screens, so a second one pairs the same way.
    @Test fun pairsASecondScreen() {
        pairedScreen()
        val code = showCode("Hall")
        enterCode("code".of(code))
        shows("Confirm on Hall")
        confirm(code)
        compose.mainClock.advanceTimeBy(6_000)
        shows("Hall is connected")
        // Order matters: the stub must hold Kitchen first and Hall second.
        assertEquals(listOf("Kitchen", "Hall"), server.board.screens.map { "name".of(it.second) })
    }

    // A new memo from the connected screen's prompt goes out and stands on the board.
    @Test fun writesAndSendsTheFirstMemo() {
        val screen = pairedScreen(next = "Write your first Memo")
        appears(hasText("New Memo"))
        appears(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        click("Send")
        shows("Hello")
        val memo = server.board.memos.single()
        // The first memo must target the paired screen's id and start at version "1".
        assertEquals(listOf("Hello", "id".of(screen), "1"), listOf("text".of(memo), "displayId".of(memo), "version".of(memo)))
    }

    @Test fun pairsByTheScannedLinkAndCancelsTheWait() {
        val code = showCode("Hall")
        // Granted beforehand, so the scan tap goes straight to the capture activity asserted
        // below.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Connect a screen")
        compose.onNodeWithContentDescription("扫码配对").performScrollTo().performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val scan = shadow.nextStartedActivityForResult
        assertEquals(MemoQrCapture::class.java.name, scan.intent.component?.className)
        // The scanner's answer is faked with the display's "qr" value under ZXing's
        // Intents.Scan.RESULT key.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "qr".of(code)))
        shows("Confirm on Hall")
        // Scanning claims the pairing for the signed-in account; cancelling must later clear the
        // owner back to null.
        assertEquals(account, server.display.pairings.single().owner)
        click("Cancel request")
        waitFor { server.display.pairings.single().owner == null }
        shows("Connect a screen")
    }

    @Test fun wrongOrExpiredCodeIsRefused() {
        val code = showCode("Kitchen")
        // A code no display issued, so the stub finds no pairing for it.
        enterCode("12345678")
        shows("No screen shows this code.")
        // The stub's clock moves 11 minutes ahead, so the real code, entered next by replacing the
        // field, counts as expired.
        server.now = { System.currentTimeMillis() + 11 * 60_000 }
        compose.onNodeWithContentDescription("Pairing code").performScrollTo().performTextReplacement("code".of(code))
        click("Connect screen")
        shows("This code expired.")
        // A refused claim must leave the pairing unowned.
        assertNull(server.display.pairings.single().owner)
    }

    @Test fun renamesTheScreenAndReloadsOnAConflict() {
        val screen = pairedScreen()
        openSettings()
        compose.onNode(hasSetTextAction() and hasText("Kitchen")).performScrollTo().performTextReplacement("Hall")
        save()
        waitFor { server.board.screens.single().second["name"]?.jsonPrimitive?.content == "Hall" }
        shows("Hall")
        // A change made elsewhere in the meantime is refused and the screens reload.
        val entry = server.board.screens.single()
        // Stands for an edit made elsewhere: settingsVersion becomes 9 and the name "Den", so the
        // phone's next save still carries its older version.
        server.board.screens[0] = entry.first to JsonObject(entry.second + ("settingsVersion" to JsonPrimitive(9)) + ("name" to JsonPrimitive("Den")))
        tapIcon("Edit Hall")
        compose.onNode(hasSetTextAction() and hasText("Hall")).performScrollTo().performTextReplacement("Study")
        save()
        shows("This screen was changed elsewhere. Check it and try again.")
        shows("Den")
        // The conflict reloads the screen in place; the id stays the same.
        assertEquals("id".of(screen), "id".of(server.board.screens.single().second))
    }

    @Test fun setsTheScreenToThePhonesTimeZone() {
        pairedScreen()
        tapIcon("Time zone differs for Kitchen")
        save()
        // Passes once the stub holds the JVM's default zone id, which is what the phone sent.
        waitFor { "timeZone".of(server.board.screens.single().second) == ZoneId.systemDefault().id }
    }

    @Test fun deletesTheScreen() {
        pairedScreen()
        tapIcon("Delete Kitchen")
        click("Disconnect screen")
        waitFor { server.board.screens.isEmpty() }
        shows("Connect a screen")
    }

    @Test fun replacesTheRoomsScreen() {
        val screen = pairedScreen()
        openSettings()
        compose.onNodeWithText("Replace screen").performScrollTo().performClick()
        click("Continue")
        val code = showCode("New")
        appears(hasText("8-digit code"))
        // The code field is the one whose text matches "8-digit code", and the display's new code
        // is typed into it.
        compose.onNode(hasSetTextAction() and hasText("8-digit code")).performScrollTo().performTextInput("code".of(code))
        click("Continue")
        appears(hasText("Confirm on your new screen to continue."))
        confirm(code)
        // Coming back to the sheet while the network is down shows a notice.
        System.setProperty("memo.url", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        // Going to CREATED stops the activity and going back to RESUMED restarts it, so the sheet
        // asks the server again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        appears(hasText("Couldn’t update the replacement", substring = true))
        // The real URL is restored before the next resume.
        System.setProperty("memo.url", server.url)
        // The sheet asks again when the phone comes back to it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        appears(hasText("Review replacement"))
        // Before the commit the stub's replacement is ready_to_commit and the screen's
        // bindingEpoch has not changed.
        assertEquals("ready_to_commit", server.replacements.single().state)
        assertEquals("bindingEpoch".of(screen), "bindingEpoch".of(server.board.screens.single().second))
        // "Replace screen" also labels the settings entry, so the last enabled match is the review
        // sheet's commit button.
        compose.onAllNodes(hasText("Replace screen") and isEnabled()).onLast().performScrollTo().performClick()
        waitFor { server.replacements.single().committed }
    }
}
