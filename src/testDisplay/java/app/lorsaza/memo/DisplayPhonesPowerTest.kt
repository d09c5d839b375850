package app.lorsaza.memo

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DisplayRecord
import app.lorsaza.memo.stubs.claimReplacement
import app.lorsaza.memo.stubs.commitReplacement
import app.lorsaza.memo.stubs.display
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

@RunWith(AndroidJUnit4::class)
class DisplayBootTest {
    @Test fun bootStartsNothingWithoutTheRebootCapability() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(shadowOf(app).getReceiversForIntent(boot).any { it is MemoBootReceiver })
        app.sendBroadcast(boot)
        ShadowLooper.idleMainLooper()
        // start_on_boot is on by default, but the launch after boot needs a managed device.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/** A new screen takes over the room Kitchen: its first code is claimed for a replacement. */
@RunWith(AndroidJUnit4::class)
class DisplayReplacementTest : DisplayStart(true) {
    val room = DisplayRecord("d1", "t1", ana.id, "Kitchen", "Home", "Europe/Berlin").also { server.display.displays += it }
    val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    val hash = MessageDigest.getInstance("SHA-256").digest(photo).joinToString("") { "%02x".format(it) }
    val memo = buildJsonObject {
        put("id", "m1"); put("version", 1); put("type", "photo"); put("text", "Buy milk"); put("theme", "paper"); put("imageHash", hash)
        put("schedule", buildJsonObject { put("startLocal", "2020-01-01T08:00"); put("endLocal", "2099-01-01T08:00"); put("timeZone", "Europe/Berlin") })
    }

    fun claim(photos: Map<String, ByteArray>) = server.claimReplacement(code(), ana, room, listOf(memo), photos).also {
        until { shows("Ana's phone") }
        compose.onNodeWithText("Confirm").performClick()
    }

    @Test fun preparesAndInstallsTheRoom() {
        val replacement = claim(mapOf(hash to photo))
        until { shows("Ready. Confirm replacement on your phone.") }
        assertEquals("[\"$hash\"]", replacement.ready!!["verifiedMediaHashes"].toString())
        server.commitReplacement(replacement)
        val staging = File(app.filesDir, "memo_replacement_staging/${replacement.id}")
        until { app.getSharedPreferences("memo_replacement_ack", Context.MODE_PRIVATE).contains("pending") && !staging.exists() }
        assertTrue(MemoClient(app).vault.get("memo_display_connection")!!.contains(replacement.connection!!.token))
        assertTrue(File(app.filesDir, "memo_replica/$hash.jpg").exists())
        assertTrue(File(app.filesDir, "memo_replica/manifest.json").readText().contains("Buy milk"))
    }

    @Test fun mediaThatFailsVerificationIsNotReported() {
        val replacement = claim(mapOf(hash to photo.copyOf(photo.size - 1)))
        until { shows("Couldn’t prepare this screen") }
        assertNull(replacement.ready)
        assertFalse(server.log.any { it.endsWith("/ready") })
    }
}
