/*
 * Checks a scheduled memo's reminder from alarm to display, with Robolectric shadows standing in
 * for AlarmManager and NotificationManager. Before the activity launches, init allows exact
 * alarms, grants notifications and stores a memo on Kitchen whose one reminder start lies an hour
 * ahead, so the app schedules its alarm. ring fires that alarm's PendingIntent, and notification()
 * stops the activity first so the reminder turns into a notification rather than the in-app popup.
 * open hands an intent to the running activity through onNewIntent, and detailsOpen reports
 * whether the memo's details are reachable on the board.
 */
package app.lorsaza.memo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.lorsaza.memo.stubs.MemoServer
import app.lorsaza.memo.stubs.addScreen
import app.lorsaza.memo.stubs.storeMemo
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** A scheduled memo's reminder: its alarm, the notification, opening the memo, the popup and the settings sheet. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneRemindersTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = MemoServer().start()
    private val account = signedIn(server)
    /**
     * One hour ahead; the alarm's trigger time must equal this value exactly.
     */
    private val start = System.currentTimeMillis() + 3_600_000
    private val memoId = UUID.randomUUID().toString()

    init {
        // Set in init, before the rule launches the activity, so the app can schedule its alarm
        // and post at once.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val kitchen = server.addScreen(account, "Kitchen")
        // The memo carries reminderStarts = [start], which is the only alarm the tests expect.
        server.storeMemo(
            Json.encodeToJsonElement(
                MemoNote(
                    memoId, kitchen["id"]!!.jsonPrimitive.content, 1, "text", "Water the plants", "light",
                    MemoSchedule("2026-01-01T09:00", "2026-01-01T10:00", timeZone = "UTC"), reminderStarts = listOf(start),
                ),
            ).jsonObject,
        )
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters re-read the shadows on every access, so polling sees new alarms and notifications.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    // The alarm goes off: its PendingIntent reaches MemoReminderReceiver.
    private fun ring() {
        compose.waitUntil(30_000) { alarms.isNotEmpty() }
        // The operation is non-null for PendingIntent alarms; sending it acts as the alarm going
        // off.
        alarms.single().operation!!.send()
        compose.waitForIdle()
    }

    // The app is in the background when the alarm rings, so the reminder becomes a notification.
    private fun notification(): Notification {
        compose.waitUntil(30_000) { alarms.isNotEmpty() }
        // CREATED stops the activity, which puts the app in the background before the alarm rings.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ring()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // single() asserts the ring posted exactly one notification.
        return notifications.single()
    }

    private fun open(intent: Intent) = compose.runOnUiThread {
        // Delivered as a new intent to the running activity, as tapping a notification would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    }

    // The memo's details stand on the board, below the account section.
    private fun detailsOpen() =
        runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("Close")) }.isSuccess

    @Test fun scheduledMemoBecomesANotificationWhenItsAlarmRings() {
        compose.waitUntil(30_000) { alarms.isNotEmpty() }
        assertEquals(start, alarms.single().triggerAtTime)
        val posted = notification()
        assertEquals("memo.starts.popup", posted.channelId)
        assertEquals("A Memo is starting on your display.", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun notificationOpensItsMemo() {
        // savedIntent is the intent wrapped by the notification's PendingIntent.
        open(shadowOf(notification().contentIntent).savedIntent)
        compose.waitUntil(30_000) { detailsOpen() }
    }

    @Test fun reminderShowsAsAPopupWhileTheAppIsOpen() {
        ring()
        compose.onNodeWithText("A Memo is starting on your display.").performClick()
        compose.waitUntil(30_000) { detailsOpen() }
        // While the app is open the reminder shows as a popup only, with no notification posted.
        assertEquals(0, notifications.size)
    }

    // The profile's Reminders button opens the sheet.
    @Test fun settingsSheetSavesModesAsksForPermissionAndSendsATestReminder() {
        // Denied first, so turning on a toggle must request the permission.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Reminders").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Reminders").performScrollTo().performClick()
        // Waits until the sheet shows exactly two toggles; the second is the one checked against
        // MemoReminders.sound.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(isToggleable())[1].performClick()
        assertEquals(true, MemoReminders.sound(context))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        compose.onNodeWithText("Allow system notifications", substring = true).assertExists()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Test reminders").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Pop-up reminder sent.").fetchSemanticsNodes().isNotEmpty() }
        // The app is open, so the test reminder shows as the in-app popup.
        compose.onNodeWithText("A Memo is starting on your display.").assertExists()
        compose.onNodeWithText("Notification settings").performClick()
        // The notification settings button must start the system's channel settings screen.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(context).nextStartedActivity.action)
        compose.onNodeWithText("Done").performClick()
        // The sheet counts as closed once "Test reminders" is gone.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Test reminders").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun tamperedReminderIntentOpensNothing() {
        val intent = shadowOf(notification().contentIntent).savedIntent
        // A copy of the real intent with a random note id in place of the memo's; the target must
        // stay null and, 1 s later, no details may be open.
        open(Intent(intent).putExtra("memo_reminder_note_id", UUID.randomUUID().toString()))
        assertNull(compose.activity.memoReminderTarget.value)
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(false, detailsOpen())
    }

    @Test fun signingOutCancelsRemindersAndTheirIntents() {
        compose.waitUntil(30_000) { alarms.isNotEmpty() }
        // Captured while signed in, to check after sign-out that it opens nothing.
        val intent = memoReminderTargetIntent(context, memoId)!!
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Sign in to Memo").fetchSemanticsNodes().isNotEmpty() }
        // Signing out must cancel every scheduled alarm.
        compose.waitUntil(30_000) { alarms.isEmpty() }
        open(intent)
        assertNull(compose.activity.memoReminderTarget.value)
    }
}
