/*
 * The display starts connected as d1, with one memo, m1, that carries a photo. It checks what the
 * sync leaves on disk: the manifest.json replica and one .jpg per image hash under memo_replica in
 * the app's files. It also covers the reconnect page, receipts and the wake session, the wake
 * event stream, and a full sync after a network change. It then covers a photo sent through the
 * phone's submission path, a revoked display and a restart with the server gone. networkChanges
 * always sets an unvalidated network and calls the app's callbacks, so it starts a sync pass even
 * when called twice.
 */
package app.lorsaza.memo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorsaza.memo.stubs.DisplayRecord
import app.lorsaza.memo.stubs.display
import app.lorsaza.memo.stubs.dropDisplayMemo
import app.lorsaza.memo.stubs.holdDisplayMemo
import app.lorsaza.memo.stubs.storeImage
import app.lorsaza.memo.stubs.syncedDisplays
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A display that starts with a saved connection, and the memos a phone sent it. */
@RunWith(AndroidJUnit4::class)
class DisplaySyncTest : DisplayStart(true) {
    val photo = byteArrayOf(1, 2, 3)
    /**
     * The photo's file name in the replica and its imageHash on the memo are both this hash.
     */
    val photoHash = com.jallador.core.sha256(photo)

    init {
        server.display.displays += DisplayRecord("d1", "t1", ana.id, "Kitchen", "Home", "Europe/Berlin")
        MemoClient(app).vault.set("memo_display_connection",
            """{"token":"t1","display":{"id":"d1","name":"Kitchen","location":"Home","timeZone":"Europe/Berlin"}}""")
        server.storeImage(photoHash, photo)
        // The memo map plus an imageHash entry is wrapped back into a JsonObject.
        server.holdDisplayMemo("d1", JsonObject(memo("m1", "Buy milk") + ("imageHash" to JsonPrimitive(photoHash))))
    }

    /**
     * No publishedAt is set; the schedule runs from 2020 to 2099, so the memo is always due.
     */
    fun memo(id: String, text: String) = buildJsonObject {
        put("id", id); put("version", 1); put("type", "text"); put("text", text); put("theme", "paper")
        put("schedule", buildJsonObject { put("startLocal", "2020-01-01T08:00"); put("endLocal", "2099-01-01T08:00"); put("timeZone", "Europe/Berlin") })
    }

    /**
     * Empty when no manifest exists yet, which aRevokedDisplayPairsAgain uses to check that the
     * replica was cleared.
     */
    fun replica() = File(app.filesDir, "memo_replica/manifest.json").takeIf { it.exists() }?.readText().orEmpty()

    /** A network change starts another sync pass. */
    fun networkChanges() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val unvalidated = ShadowNetworkCapabilities.newInstance()
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, unvalidated)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, unvalidated) }
    }

    @Test fun syncsTheHeldMemosOntoDisk() {
        // Waits for both the photo file and the manifest, because either can be written first.
        until { File(app.filesDir, "memo_replica/$photoHash.jpg").exists() && "Buy milk" in replica() }
        assertTrue(replica(), "Buy milk" in replica())
        assertTrue(File(app.filesDir, "memo_replica/$photoHash.jpg").readBytes().contentEquals(photo))
        assertTrue(server.log.containsAll(listOf("POST display/heartbeat", "GET display/sync")))
    }

    @Test fun aSavedConnectionReconnectsFirst() {
        // Waits with compose's waitUntil, not until, because until would press See My Memo by
        // itself before the page could be checked.
        compose.waitUntil(30_000) { shows("See My Memo") }
        assertTrue(shows("Kitchen connected"))
        compose.onNodeWithText("See My Memo").performClick()
        until { shows("Buy milk") }
    }

    @Test fun reportsReceiptsAndAsksForAWakeStream() {
        // A receipt for occurrence 1000 to 2000 is saved as pending before the activity is
        // recreated, so the restarted display finds it waiting to be sent.
        app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).edit().putString("pending_memo_receipts",
            """[{"displayId":"d1","noteId":"m1","memoVersion":1,"occurrenceStart":1000,"occurrenceEnd":2000,"requestId":"r1"}]""").commit()
        compose.activityRule.scenario.recreate()
        until { "\"posted\":true" in app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getString("pending_memo_receipts", "")!! }
        assertTrue("POST display/receipts" in server.log)
        // The server marks the memo acknowledged for the receipt's occurrenceStart, 1000.
        assertTrue(server.syncedDisplays.getValue("d1").memos.getValue("m1").toString().contains("\"acknowledgedFor\":1000"))
        until { "POST display/wake-session" in server.log }
    }

    @Test fun theWakeStreamBringsAMemoInAndTakesAWithdrawnOneAway() {
        // Once the display listens for wake events, memos held on the server reach it with no
        // network change.
        until { shows("Buy milk") && "GET display/wake-events" in server.log }
        server.holdDisplayMemo("d1", memo("m2", "Water the plants"))
        until { shows("Water the plants") }
        // The withdrawn memo must leave both the screen and the on-disk manifest.
        server.dropDisplayMemo("d1", "m1")
        until { "Buy milk" !in replica() && !shows("Buy milk") }
    }

    @Test fun bringsANewMemoInAfterAFullSync() {
        until { "Buy milk" in replica() }
        server.holdDisplayMemo("d1", memo("m2", "Water the plants"))
        networkChanges()
        until { "Water the plants" in replica() }
        // The full sync adds m2 and keeps m1 in the replica.
        assertTrue("Buy milk" in replica())
    }

    // A photo memo as the phone's editor sends it (its frozen submission to POST memos) reaches the replica, checked against its hash.
    @Test fun aPhotoSentFromThePhoneReachesTheReplica() {
        until { "Buy milk" in replica() }
        // The phone's session token, mapped to the same account that owns d1.
        server.sessions["phone-1"] = ana.id
        val sent = byteArrayOf(4, 5, 6)
        val draft = Editor(displayId = "d1", schedule = MemoSchedule("2020-01-01T08:00", "2099-01-01T08:00"), type = "mixed", text = "Look", image = sent)
        // Sends the draft's frozen submission body to POST memos with the phone-1 token, the way
        // the phone's editor does.
        runBlocking { MemoClient(app).call<List<MemoNote>>("memos", "POST", freezeMemoSubmission(draft, null, true, null).body, "phone-1") }
        networkChanges()
        // The replica names the photo by the SHA-256 of its bytes, so this is the file the sync
        // should write.
        val saved = File(app.filesDir, "memo_replica/${com.jallador.core.sha256(sent)}.jpg")
        until { saved.exists() && "Look" in replica() }
        assertTrue(saved.readBytes().contentEquals(sent))
    }

    @Test fun aRevokedDisplayPairsAgain() {
        until { "Buy milk" in replica() }
        // The sync after the network change learns that the display was revoked.
        server.syncedDisplays.getValue("d1").revoked = true
        networkChanges()
        until { shows("Expires at") }
        // The saved connection is removed and the replica emptied, but step stays 4, so setup does
        // not run again; only pairing does.
        assertNull(MemoClient(app).vault.get("memo_display_connection"))
        assertEquals("", replica())
        assertEquals(4, app.getSharedPreferences("memo_display", Context.MODE_PRIVATE).getInt("step", 0))
    }

    @Test fun restartsFromTheSavedMemosWhenTheServerIsOutOfReach() {
        until { "Buy milk" in replica() }
        // The server is stopped before the restart, so every request from the new activity fails.
        server.stop()
        compose.activityRule.scenario.recreate()
        // The restarted display keeps its replica while its sync cannot reach the server.
        until { shows("Buy milk") }
        assertTrue("Buy milk" in replica())
    }
}
