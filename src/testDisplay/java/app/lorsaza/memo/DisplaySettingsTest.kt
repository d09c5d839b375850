/*
 * Tests the paired display's settings screen page by page: Display, Network, Help, System and
 * Slideshow & sound, plus a setting that survives recreating the activity. The init block pairs
 * the display with d1 through the vault, registers storage stats and gives the server one Berlin
 * weather city. Each test opens settings with openSettings, taps through a page and then checks
 * what the taps wrote to the memo_display preferences, the window, the clipboard or the server
 * log. ChimeSoundPool shadows SoundPool and keeps the last pool a chime was loaded into, so
 * alertSettings can finish that load and check playback.
 */
package app.lorsaza.memo

import android.content.ClipboardManager
import android.content.Context
import android.media.SoundPool
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DisplayRecord
import app.lorsaza.memo.stubs.display
import app.lorsaza.memo.stubs.weatherCities
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowStatFs

/** A paired display starts on its standby screen; its settings button opens the settings screen. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ChimeSoundPool::class])
class DisplaySettingsTest : DisplayStart(true) {
    /**
     * The preferences file the settings screen writes; the tests read keys such as clock_24,
     * brightness, city, volume and interval from it.
     */
    val prefs = app.getSharedPreferences("memo_display", Context.MODE_PRIVATE)

    init {
        val record = DisplayRecord("d1", "display-token", ana.id, "Kitchen", "", "Europe/Berlin")
        server.display.displays += record
        MemoClient(app).vault.set("memo_display_connection", """{"token":"display-token","display":{"id":"d1","name":"Kitchen","location":"","timeZone":"Europe/Berlin"}}""")
        // 1000 blocks of the shadow's 4096-byte block size make the 4.1 MB total the System page
        // shows.
        ShadowStatFs.registerStats(app.filesDir, 1000, 250, 250)
        // One city in the server's weather list gives the berl search a result.
        server.weatherCities += buildJsonObject {
            put("id", "c1"); put("name", "Berlin"); put("region", "Berlin"); put("country", "Germany"); put("latitude", 52.5); put("longitude", 13.4)
        }
    }

    /**
     * Scrolls first so that targets further down a page are brought into view before the click.
     */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun openSettings() {
        until { compose.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Settings").performClick()
        until { shows("Back to display") }
    }

    @Test fun displayPageSavesAndFindsAWeatherCity() {
        openSettings()
        click("Use 24-hour format")
        assertTrue(prefs.getBoolean("clock_24", false))
        compose.onNodeWithContentDescription("Brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The test waits for the window's brightness to read 0.5 before checking the stored value.
        until { compose.activity.window.attributes.screenBrightness == 0.5f }
        assertEquals(0.5f, prefs.getFloat("brightness", 0f), 0.01f)
        compose.onNodeWithContentDescription("Change weather location").performScrollTo().performClick()
        click("Use network location for weather")
        // hasSetTextAction narrows the match to the editable City field, since the label City
        // alone may match other nodes.
        compose.onNode(hasSetTextAction() and hasText("City")).performScrollTo().performTextInput("berl")
        click("Search")
        until { shows("Berlin · Germany") }
        click("Berlin · Germany")
        // The chosen city is stored as JSON text under the city key.
        assertTrue(prefs.getString("city", "")!!.contains("\"name\":\"Berlin\""))
        assertTrue("GET weather/cities" in server.log)
    }

    @Test fun pagesNetworkHelpAndSystem() {
        openSettings()
        click("Network")
        until { shows("Home") }
        click("Help")
        click("Privacy")
        assertTrue(shows("Only paired devices receive your Memos"))
        click("Copy support summary")
        assertTrue(shows("Copied"))
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("Sync revision"))
        click("System")
        // 1000 blocks of 4096 bytes is 4,096,000 bytes, shown as 4.1 MB.
        until { shows("MB / 4.1 MB") }
        // The connection and the last successful sync come from the sync health.
        until { shows("Connected") && !shows("Never") }
        assertTrue(shows("Screen time"))
        compose.onNodeWithText("Back to display").performClick()
        until { !shows("Back to display") }
    }

    @Test fun alertSettings() {
        openSettings()
        click("Slideshow & sound")
        // Each tap flips a setting from its default; the checks at the end show quiet hours and
        // sound ending false and voice true.
        click("Quiet hours · 10:00 PM–7:00 AM")
        click("New Memo voice alert")
        // Voice alerts are still saved as on even though no offline voice is available, as the
        // voice check below shows.
        assertTrue(shows("An offline English voice is unavailable on this device."))
        compose.onNodeWithContentDescription("Increase alert volume").performScrollTo().performClick()
        // One tap raises the volume to 80%, which is stored as 0.8.
        assertTrue(shows("80%"))
        // The chime's load is marked complete on the last pool so that Test chime can play it.
        shadowOf(ChimeSoundPool.last).notifyResourceLoaded(R.raw.memo_chime, true)
        click("Test chime")
        assertTrue(shadowOf(ChimeSoundPool.last).wasResourcePlayed(R.raw.memo_chime))
        click("Chime when a Memo starts")
        assertFalse(prefs.getBoolean("sound", true))
        assertFalse(prefs.getBoolean("quiet_hours", true))
        assertTrue(prefs.getBoolean("voice", false))
        assertEquals(0.8f, prefs.getFloat("volume", 0f), 0.01f)
    }

    @Test fun slideshowAndTextSize() {
        openSettings()
        click("Across the room")
        // Across the room is stored as text size 3.
        assertEquals(3, prefs.getInt("text_size", 0))
        click("Slideshow & sound")
        click("30 s")
        click("Oldest first")
        click("Slide")
        assertEquals(30, prefs.getInt("interval", 0))
        assertFalse(prefs.getBoolean("newest", true))
        assertEquals("Slide", prefs.getString("transition", ""))
    }

    @Test fun aSettingIsKeptAcrossARestart() {
        openSettings()
        click("Room view")
        // recreate rebuilds the activity, so the Room view selection must come back from storage.
        compose.activityRule.scenario.recreate()
        openSettings()
        compose.onNodeWithText("Room view").assertIsSelected()
        compose.onNodeWithText("Up close").assertIsNotSelected()
    }
}

/** Keeps the SoundPool the display loads its chime into, for the test to finish the load. */
@Implements(SoundPool::class)
class ChimeSoundPool : ShadowSoundPool() {
    @RealObject private lateinit var pool: SoundPool

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int = super.load(context, resId, priority).also { last = pool }

    companion object { lateinit var last: SoundPool }
}
