/*
 * A paired display showing held memos, built on DisplayStart(true). DisplayShowing's init runs
 * after the parent's and overwrites its zone, sets a 5-unit slideshow interval, turns the voice on
 * and sets quiet hours as given. It registers display d1 with token t1 on the server and in the
 * vault, so the app starts connected, then holds four memos and one photo. Only m1 and m2 are due:
 * m0 ended in 2021, and m6 is due six hours from now. resync flips the network's validated bit and
 * calls the app's network callbacks to start a sync pass. arrival readies the voice and the chime
 * before a new memo comes in. DisplayQuietHoursTest picks a zone where it is now 23:xx.
 */
package app.lorsaza.memo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DisplayRecord
import app.lorsaza.memo.stubs.display
import app.lorsaza.memo.stubs.holdDisplayMemo
import app.lorsaza.memo.stubs.storeImage
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** A paired display showing the memos a phone sent it: the canvas, "Got it", the dock and the alerts. */
@Config(shadows = [ChimeSoundPool::class])
abstract class DisplayShowing(val zone: String, quiet: Boolean) : DisplayStart(true) {
    init {
        // These keys overwrite the ones DisplayStart saved, so the zone here wins over
        // Europe/Berlin.
        app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).edit().putString("zone", zone).putInt("interval", 5)
            .putBoolean("voice", true).putBoolean("quiet_hours", quiet).commit()
        // The server-side record matches the vault entry below: id d1, token t1, owned by ana.
        server.display.displays += DisplayRecord("d1", "t1", ana.id, "Kitchen", "Home", zone)
        MemoClient(app).vault.set("memo_display_connection",
            """{"token":"t1","display":{"id":"d1","name":"Kitchen","location":"Home","timeZone":"$zone"}}""")
        val photo = byteArrayOf(1, 2, 3)
        // The image is stored under the SHA-256 of its bytes, the same hash m1 names in imageHash.
        server.storeImage(com.jallador.core.sha256(photo), photo)
        // m1 is a mixed memo with a photo, an author and the important flag;
        // showsTheMemosDueNowInTurn looks for "From Ana Lima" and "Important Memo" on it.
        server.holdDisplayMemo("d1", memo("m1", "Buy milk", "2026-01-01T08:00:00Z") {
            put("type", "mixed"); put("imageHash", com.jallador.core.sha256(photo)); put("authorName", "Ana Lima"); put("important", true)
        })
        server.holdDisplayMemo("d1", memo("m2", "Water the plants", "2026-01-02T08:00:00Z"))
        // Its end in 2021 puts it outside its schedule, so it must never play.
        server.holdDisplayMemo("d1", memo("m0", "Last year's party", "2026-01-03T08:00:00Z", end = "2021-01-01T08:00"))
        // Every day for an hour, six hours from now.
        val later = "%02d".format(ZonedDateTime.now(ZoneId.of("Europe/Berlin")).plusHours(6).hour)
        server.holdDisplayMemo("d1", memo("m6", "Evening walk", "2026-01-04T08:00:00Z") {
            put("schedule", buildJsonObject {
                put("startLocal", "2020-01-01T$later:00"); put("endLocal", "2020-01-01T$later:59"); put("repeat", "daily"); put("timeZone", "Europe/Berlin")
            })
        })
        // A local US English voice, which does not need the network, so the app has a voice to
        // pick for speech.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    }

    /**
     * Defaults to a text memo on the paper theme, due from 2020 until end in Berlin time. more
     * runs last, so its puts replace earlier keys: m1 becomes mixed, and m6's schedule replaces
     * the default one.
     */
    fun memo(id: String, text: String, published: String, end: String = "2099-01-01T08:00", more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}): JsonObject = buildJsonObject {
        put("id", id); put("version", 1); put("type", "text"); put("text", text); put("theme", "paper"); put("publishedAt", published)
        put("schedule", buildJsonObject { put("startLocal", "2020-01-01T08:00"); put("endLocal", end); put("timeZone", "Europe/Berlin") })
        more()
    }

    /**
     * Either due memo counts, since which one is up depends on where the slideshow is.
     */
    fun playing() = until { shows("Water the plants") || shows("Buy milk") }

    /**
     * Raw JSON of the receipts still kept in preferences, or an empty string when none were saved.
     */
    fun receipts() = app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getString("pending_memo_receipts", "").orEmpty()

    /** A network change (validated or not, the other way each time) makes the display sync again. */
    fun resync() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The !! fails the test if no network is active.
        val validated = manager.getNetworkCapabilities(manager.activeNetwork)!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val changed = ShadowNetworkCapabilities.newInstance()
        shadowOf(changed).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Validated only when it was not before, so each call is a real change: the first turns
        // the validated network from DisplayStart into an unvalidated one, the second turns it
        // back.
        if (!validated) shadowOf(changed).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, changed)
        // The callbacks the app registered are called by hand with the new capabilities.
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, changed) }
    }

    /** A memo that comes in while the screen plays, with the voice and the chime ready; it returns the voice. */
    fun arrival(): ShadowTextToSpeech {
        playing()
        // The last TextToSpeech the app created; onInit with SUCCESS marks it ready.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The chime counts as loaded only after this, so the arrival's memo can play it.
        shadowOf(ChimeSoundPool.last).notifyResourceLoaded(R.raw.memo_chime, true)
        server.holdDisplayMemo("d1", memo("m4", "Dinner at seven", "2026-03-01T08:00:00Z"))
        // The new memo is on the server, but the display only fetches it on its next sync, which
        // this change starts.
        resync()
        until { shows("Dinner at seven") }
        return engine
    }

    /**
     * Reads the last ChimeSoundPool and whether the chime resource was played on it.
     */
    fun chimed() = shadowOf(ChimeSoundPool.last).wasResourcePlayed(R.raw.memo_chime)
}

@RunWith(AndroidJUnit4::class)
class DisplayShowTest : DisplayShowing("Europe/Berlin", false) {

    @Test fun showsTheMemosDueNowInTurn() {
        playing()
        // Newest first, then the next one after the slideshow's interval; the memos outside their schedule never play.
        until { shows("Water the plants") }
        until { shows("Buy milk") && shows("From Ana Lima") && shows("Important Memo") }
        assertTrue(compose.onAllNodes(hasContentDescription("Photo in this Memo")).fetchSemanticsNodes().isNotEmpty())
        // Coming back to m2 shows the slideshow cycles between the two due memos.
        until { shows("Water the plants") }
        assertFalse(shows("Last year's party") || shows("Evening walk"))
    }

    @Test fun gotItSendsAReceiptAndHidesTheMemo() {
        // askConfirmation puts up Got it; hideOnConfirmation takes the memo off once it is
        // confirmed.
        server.holdDisplayMemo("d1", memo("m3", "Call grandma", "2026-02-01T08:00:00Z") { put("askConfirmation", true); put("hideOnConfirmation", true) })
        resync()
        until { shows("Call grandma") && shows("Got it") }
        compose.onNodeWithText("Got it").performClick()
        // The receipt is saved on the device first, with "noteId":"m3", before anything is posted.
        until { "\"noteId\":\"m3\"" in receipts() && shows("Recorded. Syncing confirmation") }
        // The next sync pass sends it.
        resync()
        // After posting, the stored receipt is marked "posted":true and the server log holds the
        // request.
        until { "POST display/receipts" in server.log && "\"posted\":true" in receipts() }
        until { !shows("Call grandma") }
    }

    @Test fun theDockAndTheTopBar() {
        playing()
        val now = ZonedDateTime.now(ZoneId.of(zone))
        // The top bar's date in the display's zone, for example "Jan 5" in US English.
        until { shows(now.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))) }
        // A tap in the middle of the screen brings up the dock.
        compose.onRoot().performTouchInput { click(center) }
        until { shows("Pause") }
        compose.onNodeWithText("Pause").performClick()
        until { shows("Resume") }
        // The memo on screen before Next, so the wait below shows that the slideshow moved on.
        val before = if (shows("Buy milk")) "Buy milk" else "Water the plants"
        compose.onNodeWithText("Next").performClick()
        until { !shows(before) }
        compose.onNodeWithText("Text size").performClick()
        until { shows("Memo text size") }
        // A size taps through to its row and the sizes stay up.
        compose.onNodeWithText("Across the room").performClick()
        // The preference value 3 is what "Across the room" saves, and the size list must still be
        // up afterwards.
        until { app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getInt("text_size", 0) == 3 && shows("Memo text size") }
        // A tap elsewhere closes the sizes and leaves the dock up.
        compose.onRoot().performTouchInput { click(center) }
        until { !shows("Memo text size") }
        compose.onNodeWithText("Settings").performClick()
        until { shows("Slideshow & sound") }
    }

    @Test fun aNewMemoIsAnnouncedAndTheVoiceTested() {
        val voice = arrival()
        // arrival spoke this sentence once for the new memo.
        assertTrue("You have a new Memo." in voice.spokenTextList)
        assertTrue(chimed())
        // The settings' test button speaks through the same engine.
        compose.onRoot().performTouchInput { click(center) }
        until { shows("Pause") }
        compose.onNodeWithText("Settings").performClick()
        until { shows("Slideshow & sound") }
        compose.onNodeWithText("Slideshow & sound").performClick()
        compose.onNodeWithText("Test voice").performScrollTo().performClick()
        // Two spoken texts, the announcement and the test, show the button used the engine arrival
        // captured.
        assertEquals(2, voice.spokenTextList.size)
    }

    @Test fun aLongMemoReadsOverPages() {
        // Sixty copies of the line are too long for one page, so a page counter such as "1 of N"
        // appears.
        server.holdDisplayMemo("d1", memo("m5", "Pack the blue suitcase.\n".repeat(60), "2026-04-01T08:00:00Z"))
        resync()
        until { shows("1 of ") }
        compose.onNodeWithText("Next page").performClick()
        until { shows("2 of ") }
    }
}

/** At eleven at night, with quiet hours on, a new memo comes up without a word. */
@RunWith(AndroidJUnit4::class)
class DisplayQuietHoursTest : DisplayShowing(quietZone(), true) {
    @Test fun aNewMemoInQuietHoursIsShownUnspoken() {
        // The new memo still appears, since arrival waits for it, but nothing is spoken and no
        // chime is played.
        assertTrue(arrival().spokenTextList.isEmpty())
        assertFalse(chimed())
    }

    /**
     * Etc/GMT names are sign-inverted: an offset of +1 hour becomes "Etc/GMT-1". For example, at
     * 22:30 UTC that zone reads 23:30 and is picked. The 27 offsets from -12 to +14 cover every
     * hour of the day, so first always finds one.
     */
    companion object {
        /** A zone where it is now 23:xx. */
        fun quietZone(): String = (-12..14).map { "Etc/GMT${if (it <= 0) "+" else "-"}${kotlin.math.abs(it)}" }
            .first { ZonedDateTime.now(ZoneId.of(it)).hour == 23 }
    }
}
