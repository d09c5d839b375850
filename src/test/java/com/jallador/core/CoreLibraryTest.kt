/*
 * Checks the core library's public calls against a stub CoreServer, each through the entry a
 * caller would use: the Room DAO, WorkManager scheduling, a Compose form or a direct function
 * call. All tests share one Api whose session is preset to token-1 for user-1. The init block
 * registers that token on the server, and the server is stopped after each test. The upload helper
 * builds PendingUpload rows that differ only in id, state, user and file path, so each test sets
 * up just the states it checks.
 */
package com.jallador.core

import android.content.ComponentName
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import app.lorsaza.memo.stubs.CoreServer
import com.google.android.gms.common.util.`zzb$$ExternalSyntheticApiModelOutline0`
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The library's public calls, each through its own entry: Room, WorkManager, Compose or a plain call. */
@RunWith(AndroidJUnit4::class)
class CoreLibraryTest {
    /**
     * Only the settings form test sets content on this rule; its ComponentActivity host is why
     * init registers that activity with the shadow package manager.
     */
    @get:Rule val compose = createComposeRule()

    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * stop ends afterwards.
     */
    private val server = CoreServer().start()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Presetting the session lets the flush test pass api.session!! without a sign-in step.
     */
    private val api = Api(context).apply { session = Session("token-1", "refresh-1", User("user-1")) }
    /**
     * Tests write and read through the Api's own dao rather than a separately built database.
     */
    private val dao = api.dao

    init {
        // Maps the preset session's token to its user on the stub server, so requests made with
        // that session resolve to user-1.
        server.sessions["token-1"] = "user-1"
        // The compose rule's host activity, which the app's manifest does not list.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    @After fun stop() = server.stop()

    /**
     * Every row is in space-1 with one frame id; the 2500 matches the number of bytes the worker
     * test writes to its file.
     */
    private fun upload(id: String, state: String, user: String = "user-1", path: String = "/none") =
        PendingUpload(id, user, "space-1", "$id.jpg", path, "image/jpeg", 2500, "", "[\"frame-1\"]", state = state)

    @Test fun localDatabaseStoresAndReadsThroughLocalDao() = runBlocking {
        // albumId is set by copy because the helper leaves it at its default, so reading album-1
        // back shows the column round-trips.
        dao.saveUpload(upload("db-1", "queued").copy(albumId = "album-1"))
        dao.saveCache(CachedResponse("user:1:boot", "{}"))
        assertEquals("album-1", dao.upload("db-1")!!.albumId)
        assertEquals("{}", dao.cache("user:1:boot")!!.json)
        // A file already at the declared schema version opens with its rows.
        fun open() = Room.databaseBuilder(context, LocalDatabase::class.java, "version-4.sqlite").build()
        // The first open creates the file and stores one cache row before closing, so the file
        // exists on disk for the raw SQLite step.
        open().apply { dao().saveCache(CachedResponse("kept", "[]")); close() }
        // Setting version to 4 through plain SQLiteDatabase writes the file's stored user version
        // directly, without Room.
        SQLiteDatabase.openDatabase(context.getDatabasePath("version-4.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE)
            .apply { version = 4; close() }
        // A new builder reopens the same file, and reading the kept row's [] shows the file was
        // opened without being rebuilt.
        assertEquals("[]", open().dao().cache("kept")!!.json)
    }

    @Test fun retiringAnUploadQueuesACancellationOnlyWhileTheServerMayStillTakeIt() = runBlocking {
        dao.saveUpload(upload("r-1", "uploading", user = "user-3"))
        dao.saveUpload(upload("r-2", "ready", user = "user-3"))
        // r-1 was uploading and r-2 ready; both end as cancelling, but only r-1 gets a queued
        // cancellation for user-3.
        dao.retireUpload(upload("r-1", "uploading", user = "user-3"))
        dao.retireUpload(upload("r-2", "ready", user = "user-3"))
        // The row r-1 was saved for user-3, so retiring it as user-2 leaves user-2 with no
        // cancellations, as checked below.
        dao.retireUpload(upload("r-1", "uploading", user = "user-2"))
        assertEquals(listOf("r-1"), dao.cancellations("user-3").map { it.id })
        assertTrue(dao.cancellations("user-2").isEmpty())
        assertEquals(listOf("cancelling", "cancelling"), listOf(dao.upload("r-1")!!.state, dao.upload("r-2")!!.state))
        // Cancelling rows are still pending; ready ones are not.
        dao.saveUpload(upload("r-3", "ready", user = "user-3"))
        // The ready r-3 is left out, so pending yields only the two cancelling rows; sorting keeps
        // the check independent of query order.
        assertEquals(listOf("r-1", "r-2"), dao.pending("user-3").map { it.id }.sorted())
    }

    @Test fun uploadWorkerSendsTheOriginalThroughWorkManager() = runBlocking {
        // The device is online: its network is validated, as WorkManager's CONNECTED constraint needs.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // One capabilities object with INTERNET and VALIDATED is built once and re-sent to every
        // registered callback inside the polling loop.
        val online = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // WorkManager is initialized with a default configuration before schedule and getInstance
        // are called.
        WorkManager.initialize(context, Configuration.Builder().build())
        // toByte wraps the index, so the 2500 bytes run 0 to 127, then -128 upward, and repeat.
        val original = File(context.cacheDir, "w-1.jpg").apply { writeBytes(ByteArray(2500) { it.toByte() }) }
        // The stored checksum is the SHA-256 of the same bytes the worker will read from the file.
        dao.saveUpload(upload("w-1", "queued", path = original.path).copy(checksum = sha256(original.readBytes())))
        // The unique work name upload-w-1 that the loop polls is built from this id.
        UploadWorker.schedule(context, "w-1")
        // WorkManager starts workers on the main thread, which is this test's.
        val deadline = System.currentTimeMillis() + 30_000
        // Polls until that unique work reaches a finished state or 30 seconds pass; single()
        // throws if the name holds no entry or more than one.
        while (System.currentTimeMillis() < deadline && !WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload-w-1").get().single().state.isFinished) {
            // Re-delivering the online capabilities on every pass keeps reporting a validated
            // network to whatever listens for it.
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
            // Idling the main looper runs work posted to it; the 20 ms sleep lets background
            // threads progress between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // After the worker finishes, the local row and the server's record both read processing,
        // and the original file has been deleted.
        assertEquals("processing", dao.upload("w-1")!!.state)
        assertEquals("processing", server.uploads.single().state)
        assertFalse(original.exists())
    }

    @Test fun cancellationFlushSendsQueuedIntentsAndKeepsRefusedOnes() = runBlocking {
        // Only c-1 has a matching upload on the server for user-1; c-2 has none, so the server
        // refuses it.
        server.uploads += CoreServer.Upload("grant-9", "c-1", "user-1", 1, "")
        dao.saveCancellation(UploadCancellationIntent("c-1", "user-1"))
        dao.saveCancellation(UploadCancellationIntent("c-2", "user-1"))
        // The queued intents, session and HTTP client are passed in explicitly rather than read
        // from api.
        api.runCancellationFlush(dao.cancellations("user-1"), api.session!!, api.http)
        assertEquals(listOf("c-1"), server.cancelled)
        // The sent intent is removed locally, and the refused c-2 stays queued for a later flush.
        assertEquals(listOf("c-2"), dao.cancellations("user-1").map { it.id })
    }

    @Test fun citySearchFillsResultsAndExplainsEmptyOrFailedSearches() = runBlocking {
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val results = mutableStateOf(emptyList<WeatherLocation>())
        val query = mutableStateOf("Lis")
        // The fake search appends bon to its argument, so the query Lis becomes Lisbon, showing
        // the query state's value is what gets passed in.
        runCitySearch({ listOf(WeatherLocation(it + "bon", "Lisboa", "Portugal")) }, busy, error, query, results)
        assertEquals("Lisbon", results.value.single().name)
        runCitySearch({ emptyList() }, busy, error, query, results)
        assertEquals("No cities found, or weather is not enabled on the server.", error.value)
        runCitySearch({ throw java.io.IOException() }, busy, error, query, results)
        assertEquals("City search is unavailable. Try again later.", error.value)
        // A CancellationException is rethrown rather than turned into a message, and busy is still
        // false after the cancelled call.
        assertTrue(runCatching { runCitySearch({ throw CancellationException() }, busy, error, query, results) }.exceptionOrNull() is CancellationException)
        assertFalse(busy.value)
    }

    @Test fun settingsFormAppliesOnlyIntervalsFrom5To3600() {
        // The settings start with a 10-second interval; the form appends each validity report to
        // valid and each applied change to changed.
        val settings = FrameSettings(10, "contain", "blur", false, false, "Europe/Lisbon", "22:00", "07:00", true)
        val changed = mutableListOf<FrameSettings>()
        val valid = mutableListOf<Boolean>()
        val form = FrameSettingsEditorForm(
            mutableStateOf("10"), { valid += it }, { changed += it }, settings, null, emptyMap(),
            mutableStateOf("Playback"), mutableStateOf(false), mutableStateOf(false),
        )
        compose.setContent { form() }
        // 4 is below the 5-second floor, so it reports false and applies nothing; 45 reports true
        // and is applied, and the 15 s choice is applied too, giving [false, true, true] and [45,
        // 15].
        compose.onNodeWithTag("settings.interval").performTextReplacement("4")
        compose.onNodeWithTag("settings.interval").performTextReplacement("45")
        compose.onNodeWithText("15 s").performClick()
        assertEquals(listOf(false, true, true), valid)
        assertEquals(listOf(45L, 15L), changed.map { it.photoSeconds })
    }

    @Test fun sleepWindowCrossesMidnightAndInviteCodesComeFromLinks() {
        val settings = FrameSettings(10, "contain", "blur", false, false, "UTC", "22:00", "07:00", true)
        // With a 22:00 to 07:00 window in UTC, 03:00 counts as sleeping because the window crosses
        // midnight, while 07:00 itself does not, so the end is exclusive.
        assertTrue(settings.sleeping(Instant.parse("2025-03-02T03:00:00Z")))
        assertFalse(settings.sleeping(Instant.parse("2025-03-02T07:00:00Z")))
        // A window whose start equals its end leaves 22:30 outside it.
        assertFalse(settings.copy(sleepEnd = "22:00").sleeping(Instant.parse("2025-03-02T22:30:00Z")))
        // A 24-character code is taken from an https invite path and from the jallador scheme
        // alike; a join path yields null.
        val code = "A".repeat(24)
        assertEquals(code, invitationCode("https://maker.example/invite/$code"))
        assertEquals(code, invitationCode("jallador://invite/$code"))
        assertNull(invitationCode("https://maker.example/join/$code"))
        // An unknown plan name falls back to this Plan value.
        assertEquals(Plan(1_000_000_000L, 1, 15), plan("unknown"))
        // 1,500,000,000 bytes prints as 1.5 GB, so prettyBytes divides by powers of 1000.
        assertEquals("1.5 GB", prettyBytes(1_500_000_000))
    }

    @Test fun playbackShowsNewMemoriesFirstThenResumesTheOrder() {
        val order = PlaybackOrder()
        order.update(listOf("a", "b", "c"))
        // The first advance after the first update yields b, so a counts as already shown.
        assertEquals("b", order.advance())
        order.update(listOf("a", "b", "c", "new"))
        // A newly added id is shown before the order resumes; the next advance returns c, which
        // continues after b.
        assertEquals("new", order.advance())
        assertEquals("c", order.advance())
        // previous steps back to new, and advancing again returns c rather than replaying new.
        assertEquals("new", order.previous())
        assertEquals("c", order.advance())
    }

    // Robolectric's Os.remove does nothing and its lstat sees no links, so only lstat's answers
    // for plain and missing paths can be checked on this host.
    @Test fun localFilesTreatMissingPathsAsNoLink() {
        val file = File(context.cacheDir, "kept").apply { writeText("x") }
        // The child path cannot exist because its parent is a regular file, so this checks the
        // answer for a path lstat cannot reach.
        assertFalse(LocalFiles.isSymbolicLink(File(file, "child")))
        assertFalse(LocalFiles.isSymbolicLink(File(context.cacheDir, "missing")))
        assertFalse(LocalFiles.isSymbolicLink(file))
    }

    @Test fun apiTypesDecodeWithOnlyTheirOptionalKeysMissing() {
        val capabilities = api.json.decodeFromString<AppCapabilities>(
            """{"email":true,"apple":false,"google":true,"weather":true,"payments":false,"uploads":true,"backup":false,"paymentEnvironment":"test"}""",
        )
        // The JSON has every key except googlePlayReview, which decodes to null.
        assertNull(capabilities.googlePlayReview)
        // Decoding AlbumRequest with only spaceId throws, so at least one of its other keys is
        // required.
        assertTrue(runCatching { api.json.decodeFromString<AlbumRequest>("""{"spaceId":"s"}""") }.exceptionOrNull() is SerializationException)
        assertEquals("type", `zzb$$ExternalSyntheticApiModelOutline0`.m("id", "type", Bundle()).type)
    }
}
