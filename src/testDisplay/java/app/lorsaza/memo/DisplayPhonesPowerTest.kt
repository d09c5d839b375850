/*
 * Drives the display program through boot, room replacement, phone linking and the System page's
 * power actions. All classes except DisplayBootTest extend DisplayStart(true), from which they use
 * app, compose, server, the account ana, code() and the helpers until and shows. Each test first
 * sets the stub server's records and, where the display must already be paired, a connection in
 * the vault. It then taps through the screens and checks the server's records and log together
 * with the app's local files, preferences and vault.
 */
package app.lorsaza.memo

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DisplayRecord
import app.lorsaza.memo.stubs.claimReplacement
import app.lorsaza.memo.stubs.commitReplacement
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.claimPairing
import app.lorsaza.memo.stubs.display
import app.lorsaza.memo.stubs.displayPhones
import app.lorsaza.memo.stubs.linkPhone
import app.lorsaza.memo.stubs.syncedDisplays
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

@RunWith(AndroidJUnit4::class)
class DisplayBootTest {
    @Test fun bootStartsNothingWithoutTheRebootCapability() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The receiver is confirmed as registered for BOOT_COMPLETED first, so the null check
        // below cannot pass merely because no receiver exists.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).any { it is MemoBootReceiver })
        app.sendBroadcast(boot)
        // Idling the main looper delivers the broadcast to the receiver before the started
        // activity is checked.
        ShadowLooper.idleMainLooper()
        // start_on_boot is on by default, but the launch after boot needs a managed device.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/** A new screen takes over the room Kitchen: its first code is claimed for a replacement. */
@RunWith(AndroidJUnit4::class)
class DisplayReplacementTest : DisplayStart(true) {
    /**
     * The existing display record for Kitchen, owned by ana, is added to the server when the test
     * is built, so the claim has a room to replace.
     */
    val room = DisplayRecord("d1", "t1", ana.id, "Kitchen", "Home", "Europe/Berlin").also { server.display.displays += it }
    /**
     * A 4x4 RGB PNG encoded in memory is the memo's photo.
     */
    val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * The lower-case hex SHA-256 of the photo is both the memo's imageHash and the key of the
     * photos map passed to the claim.
     */
    val hash = MessageDigest.getInstance("SHA-256").digest(photo).joinToString("") { "%02x".format(it) }
    val memo = buildJsonObject {
        put("id", "m1"); put("version", 1); put("type", "photo"); put("text", "Buy milk"); put("theme", "paper"); put("imageHash", hash)
        // The schedule window is wide enough that the memo is current whenever the test runs.
        put("schedule", buildJsonObject { put("startLocal", "2020-01-01T08:00"); put("endLocal", "2099-01-01T08:00"); put("timeZone", "Europe/Berlin") })
    }

    /**
     * Claims the screen's current code for a replacement of the room with the one memo and the
     * given photos, then waits for the claiming phone to be named and confirms on the display.
     */
    fun claim(photos: Map<String, ByteArray>) = server.claimReplacement(code(), ana, room, listOf(memo), photos).also {
        until { shows("Ana's phone") }
        compose.onNodeWithText("Confirm").performClick()
    }

    @Test fun preparesAndInstallsTheRoom() {
        val replacement = claim(mapOf(hash to photo))
        until { shows("Ready. Confirm replacement on your phone.") }
        // Only the photo whose bytes match its hash is reported as verified, so the list holds
        // that single hash.
        assertEquals("[\"$hash\"]", replacement.ready!!["verifiedMediaHashes"].toString())
        // Committing on the server lets the display install; afterwards the staging directory for
        // this replacement id must be gone.
        server.commitReplacement(replacement)
        val staging = File(app.filesDir, "memo_replacement_staging/${replacement.id}")
        // The installed connection's first sync acknowledges the replacement by itself (clears "pending").
        val ack = app.getSharedPreferences("memo_replacement_ack", Context.MODE_PRIVATE)
        until { !staging.exists() && ack.getString("pending", null) == null && !shows("Getting your screen ready") }
        assertTrue(MemoClient(app).vault.get("memo_display_connection")!!.contains(replacement.connection!!.token))
        assertTrue(File(app.filesDir, "memo_replica/$hash.jpg").exists())
        // The photo is kept in the replica under its hash with a .jpg name, and the memo's text
        // appears in the manifest.
        assertTrue(File(app.filesDir, "memo_replica/manifest.json").readText().contains("Buy milk"))
    }

    @Test fun mediaThatFailsVerificationIsNotReported() {
        // Dropping the last byte makes the photo's hash differ from the memo's imageHash, so
        // preparation fails and no ready request reaches the server.
        val replacement = claim(mapOf(hash to photo.copyOf(photo.size - 1)))
        until { shows("Couldn’t prepare this screen") }
        assertNull(replacement.ready)
        assertFalse(server.log.any { it.endsWith("/ready") })
    }
}

/** A paired display's Connect page: its phones, one more phone by a new code, and a removal. */
@RunWith(AndroidJUnit4::class)
class DisplayPhonesTest : DisplayStart(true) {
    /**
     * Bob is a second account on the server so he can claim the display's pairing code later.
     */
    val bob = MemoServer.Account("u2", "bob@example.com").also { server.accounts += it; it.name = "Bob" }

    init {
        ana.name = "Ana"
        server.display.displays += DisplayRecord("d1", "display-token", ana.id, "Kitchen", "", "Europe/Berlin")
        // The vault connection makes the display start as paired with d1 using display-token, the
        // same token the server record holds.
        MemoClient(app).vault.set("memo_display_connection", """{"token":"display-token","display":{"id":"d1","name":"Kitchen","location":"","timeZone":"Europe/Berlin"}}""")
        // Ana's phone is linked before the page opens, so the Connect page already lists her.
        server.linkPhone("d1", ana, "Android phone")
    }

    /**
     * Opens settings and then the Connect page, waiting until Ana's phone is listed.
     */
    fun connectPage() {
        until { compose.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Settings").performClick()
        until { shows("Back to display") }
        compose.onNodeWithText("Connect").performClick()
        until { shows("Ana") }
    }

    @Test fun listsAddsAndRemovesPhones() {
        connectPage()
        compose.onNodeWithText("Connect Phone").performClick()
        until { shows("Waiting for your phone") }
        // The pairing code the display requested is claimed for bob as a phone would claim it.
        server.claimPairing(server.display.pairings.single().code, bob, "Bob's phone")
        until { shows("Bob") && !shows("Waiting for your phone") }
        // hasText matches only the exact label, so the first Remove is Ana's entry; once the
        // dialog is open, index 2 skips both list buttons and picks the dialog's Remove.
        compose.onAllNodes(hasText("Remove"))[0].performClick()
        until { shows("Remove Phone from this Frame?") }
        compose.onAllNodes(hasText("Remove"))[2].performClick()
        until { !shows("Ana") }
        // Only Bob stays linked to d1 on the server.
        assertEquals(listOf("Bob"), server.displayPhones.phones.getValue("d1").map { it.account.name })
    }

    @Test fun disconnectDeletesTheConnectionAndPairsAgain() {
        connectPage()
        compose.onNodeWithText("Disconnect").performClick()
        // After Disconnect the display returns to a screen showing Expires at; the server then has
        // d1 revoked and a DELETE in its log, and the vault no longer holds the connection.
        until { shows("Expires at") }
        assertTrue(server.syncedDisplays.getValue("d1").revoked && "DELETE display/connection" in server.log)
        assertNull(MemoClient(app).vault.get("memo_display_connection"))
    }
}

/** The System page's power actions on a paired display that Android doesn't let Memo restart or wipe. */
@RunWith(AndroidJUnit4::class)
class DisplayPowerTest : DisplayStart(true) {
    init {
        server.display.displays += DisplayRecord("d1", "display-token", ana.id, "Kitchen", "", "Europe/Berlin")
        MemoClient(app).vault.set("memo_display_connection", """{"token":"display-token","display":{"id":"d1","name":"Kitchen","location":"","timeZone":"Europe/Berlin"}}""")
        // Registers storage stats for filesDir so the System page has figures to show.
        ShadowStatFs.registerStats(app.filesDir, 1000, 250, 250)
    }

    /**
     * Opens settings and the System page unless they are already shown, then taps the action and
     * finally the last node carrying the confirm text. When action and confirm share one label two
     * nodes match, the action and the dialog button, so the last is the dialog's; otherwise only
     * one matches.
     */
    fun choose(action: String, confirm: String) {
        if (!shows("Back to display")) {
            until { compose.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Settings").performClick()
            until { shows("Back to display") }
            compose.onNodeWithText("System").performScrollTo().performClick()
        }
        compose.onNodeWithText(action).performScrollTo().performClick()
        until { compose.onAllNodes(hasText(confirm)).fetchSemanticsNodes().size == if (action == confirm) 2 else 1 }
        compose.onAllNodes(hasText(confirm)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    @Test fun restartAndFactoryResetStopWhereTheTabletRefuses() {
        choose("Restart", "Restart")
        // Restart is refused here, and Cancel dismisses the error before factory reset is tried.
        until { shows("Android couldn’t finish this action. Please try again.") }
        compose.onNodeWithText("Cancel").performClick()
        choose("Factory reset", "Factory reset")
        until { shows("This tablet doesn’t allow factory reset from Lorsaza Memo.") }
        // Factory reset is refused on the tablet before any display/reset request is sent.
        assertFalse(server.log.any { it.endsWith("display/reset") })
    }

    @Test fun resetAppClearsTheDisplayAndStartsOver() {
        // Waits for the first sync to write the replica, so Reset app has local data to remove.
        until { File(app.filesDir, "memo_replica/manifest.json").exists() }
        choose("Reset app", "Reset")
        // Reset starts MainActivity again; the remaining checks cover the server revoke, the
        // vault, the display name preference and the replica directory.
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(server.syncedDisplays.getValue("d1").revoked)
        assertNull(MemoClient(app).vault.get("memo_display_connection"))
        assertNull(app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getString("name", null))
        assertFalse(File(app.filesDir, "memo_replica").exists())
    }
}
