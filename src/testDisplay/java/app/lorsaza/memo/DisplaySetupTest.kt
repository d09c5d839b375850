/*
 * Robolectric Compose tests that run the display app's MainActivity from launch against an
 * in-process MemoServer stub, which each test instance starts while it is being built.
 * DisplayStart's init prepares the device before the compose rule launches the activity, which
 * JUnit does only when a test runs: a validated network, location permissions, one scanned Wi-Fi
 * network and, when done is true, saved preferences that skip setup. until polls a condition and
 * advances the compose clock by 500 ms each round, failing after 15 seconds of real time.
 * DisplaySetupTest walks setup from the language step to the pairing code. DisplayPairingTest
 * starts at the pairing code and covers a claim, a network drop, expiry and cancel.
 */
package app.lorsaza.memo

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DeviceKeyStore
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.claimPairing
import app.lorsaza.memo.stubs.display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The display program from its start, against the stub server; done starts it with its setup done. */
@Config(qualifiers = "w1280dp-h800dp-mdpi")
abstract class DisplayStart(done: Boolean) {
    /**
     * Built at construction, so every test gets its own server with empty logs and pairings.
     */
    val server = MemoServer().start()
    val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Registered with the server so the pairing tests can claim codes as this account.
     */
    val ana = MemoServer.Account("u1", "ana@example.com").also { server.accounts += it }

    init {
        // Runs during construction, before the activity exists.
        DeviceKeyStore.install()
        // A validated network stands for the home Wi-Fi the display is on.
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val usable = ShadowNetworkCapabilities.newInstance()
        shadowOf(usable).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(usable).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to whatever network is currently active, so the app's
        // check of the active network finds INTERNET and VALIDATED.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, usable)
        // Android hands Wi-Fi scan results only to apps with location permission, so both are
        // granted up front and the Wi-Fi step never stops on a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // One secured network named Home; the WPA2 capabilities are why the setup test types a
        // password after tapping it.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult().apply {
            SSID = "Home"; BSSID = "00:11:22:33:44:55"; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -40; frequency = 2437
        }))
        // With done, step 4, a room name and a zone are saved, so the app opens past setup;
        // setsTheScreenUp asserts that finishing setup leaves step 4 too.
        if (done) {
            // commit() writes synchronously, so the values are on disk before the activity reads
            // them.
            app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).edit()
                .putInt("step", 4).putString("name", "Kitchen").putString("zone", "Europe/Berlin").commit()
        }
    }

    /**
     * Launches MainActivity for each test after the constructor and its init blocks, including
     * those of subclasses, have run.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Checks the condition before each round and returns at once when it already holds. Otherwise
     * each round may tap a reconnect button, then moves the app's clock 500 ms and sleeps 20 ms of
     * real time so the server's threads can answer. The deadline is real time, so 15 s allows
     * about 30 rounds of app time.
     */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Throws IllegalStateException, and the message holds the whole UI tree to show what
            // was on screen instead.
            check(System.currentTimeMillis() < end) { "Timed out on " + compose.onRoot().printToString() }
            // A saved connection reconnects first: its page is passed once the memos are ready, or to the saved ones.
            listOf("See My Memo", "Show saved Memos").firstOrNull(::shows)?.let { runCatching { compose.onNodeWithText(it).performClick() } }
            compose.mainClock.advanceTimeBy(500)
            Thread.sleep(20)
        }
    }

    /**
     * True when at least one node contains the text as a substring, so "1 of " also matches "1 of
     * 3".
     */
    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * single() throws if the server has no pairing or more than one, so this also checks that only
     * one code was issued.
     */
    fun code(): String {
        until { shows("Expires at") }
        return server.display.pairings.single().code
    }

}

@RunWith(AndroidJUnit4::class)
class DisplaySetupTest : DisplayStart(false) {
    @Test fun setsTheScreenUp() {
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("简体中文").performClick()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Continue").performClick()
        // Wi-Fi: the scanned network, its password, and the join handed to the system.
        until { shows("Home") }
        compose.onNodeWithText("Home").performClick()
        // The password field is the editable node labelled Password; other text on the page does
        // not match because it lacks a set-text action.
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret-wifi")
        compose.onNodeWithText("Connect").performClick()
        // The join leaves the app through Settings.ACTION_WIFI_ADD_NETWORKS started for result;
        // the shadow returns that intent, and the assertion fails if nothing was started.
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        compose.onNodeWithText("Continue").performClick()
        // Typing Berlin narrows the zone list so that Europe/Berlin can be tapped by its text.
        compose.onNode(hasSetTextAction() and hasText("Search time zones")).performTextInput("Berlin")
        compose.onNodeWithText("Europe/Berlin").performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.onNode(hasSetTextAction() and hasText("Room name")).performTextInput("Kitchen")
        compose.onNodeWithText("Continue").performClick()
        // Waits for the pairing page, which proves the room name step was accepted and a pairing
        // was created.
        code()
        val settings = server.display.pairings.single().settings.toString()
        // The serialized settings are the failure message, and both the name and the zone must
        // reach the server.
        assertTrue(settings, "\"name\":\"Kitchen\"" in settings && "\"timeZone\":\"Europe/Berlin\"" in settings)
        assertEquals(4, app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getInt("step", 0))
    }

}

/**
 * Starts with setup already done, so every test begins on the pairing code page.
 */
@RunWith(AndroidJUnit4::class)
class DisplayPairingTest : DisplayStart(true) {
    @Test fun pairsWithAPhone() {
        val code = code()
        // Until a phone claims the code, its status answers no owner and nothing asks to be confirmed.
        until { server.log.count { it.endsWith("/status") } >= 2 }
        // Checked after two status polls, so any prompt shown before a claim would already be on
        // screen.
        assertFalse(shows("Confirm"))
        // The device name given here is the text the display must show before Confirm is offered.
        server.claimPairing(code, ana, "Ana's phone")
        until { shows("Ana's phone") }
        compose.onNodeWithText("Confirm").performClick()
        until { shows("Your screen is connected") }
        assertEquals("Kitchen", server.display.displays.single().name)
        // The saved connection must hold the token the server gave the new display, which is what
        // later syncs use.
        assertTrue(MemoClient(app).vault.get("memo_display_connection")!!.contains(server.display.displays.single().token))
    }

    // A network drop while the code is shown is tried again on the next round, and the claim that follows still shows.
    @Test fun pollsTheCodeAgainAfterANetworkDrop() {
        val code = code()
        // The ServerSocket takes a free port and is closed again by use, so nothing listens there
        // and every request to that address fails.
        System.setProperty("memo.url", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        val end = System.currentTimeMillis() + 3_000
        // The condition is only the deadline, so the display runs about 3 seconds of real time of
        // polling rounds against the dead address.
        until { System.currentTimeMillis() > end }
        // The real server comes back before the claim, so the next round reaches it.
        System.setProperty("memo.url", server.url)
        server.claimPairing(code, ana, "Ana's phone")
        until { shows("Ana's phone") }
    }

    @Test fun renewsAnExpiredCode() {
        val first = code()
        // The server's clock runs 11 minutes ahead of real time; the test expects the shown code
        // to be past its expiry then.
        server.now = { System.currentTimeMillis() + 11 * 60_000 }
        until { shows("This pairing code expired") }
        compose.onNodeWithText("Refresh code").performClick()
        // Waits for a new pairing whose code differs from the first, not just for the page to come
        // back.
        until { shows("Expires at") && server.display.pairings.last().code != first }
    }

    @Test fun cancelsAClaim() {
        val first = code()
        val claimed = server.claimPairing(first, ana, "Ana's phone")
        until { shows("Ana's phone") }
        compose.onNodeWithText("Cancel").performClick()
        // The identity check !== requires the remaining pairing to be a new object, so the claimed
        // one must have gone and a fresh code been issued.
        until { server.display.pairings.size == 1 && server.display.pairings.single() !== claimed && shows("Expires at") }
        assertTrue("POST display/pairings/${claimed.id}/cancel" in server.log)
    }
}
