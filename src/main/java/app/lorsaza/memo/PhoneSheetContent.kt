/*
 * Renders the body of a reminder settings sheet in a column: toggles for pop-up and sound
 * reminders, a test action with its result notice, an error line, links to system settings and a
 * Done action. Both toggles go through setReminderModes with the other mode's current value, so
 * every change passes the full pair of flags. A test sets previewingReminderDelegate, clears the
 * old notice, and the callback from MemoReminders.test resets the flag and shows the result. Done
 * stops any preview and sets reminderSettingsDelegate to false.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.PhoneSheetContent(
    activity: MainActivity,
    prefs: SharedPreferences,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    reminderPreviewResult: PhoneNoticeState,
    notificationsDelegate: MutableState<Boolean>,
    soundRemindersDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    previewingReminderDelegate: MutableState<Boolean>,
    reminderSettingsDelegate: MutableState<Boolean>,
) {
    Text(
        text = tr(
            "Choose pop-up reminders, sound reminders, or both. Reminders follow your notification and sound settings.",
            "可开启弹窗提醒、声音提醒，或同时开启。提醒遵循系统通知和声音设置。",
        ),
        color = SecondaryInk,
    )

    // The remember keys leave out the delegates, but the cached lambda reads
    // soundRemindersDelegate.value only when it runs, so the other mode's latest state is still
    // passed.
    PhoneReminderMode(
        title = tr("Pop-up reminders", "弹窗提醒"),
        iconRes = R.drawable.memo_proto_clock,
        checked = notificationsDelegate.value,
        onCheckedChange = remember(activity, prefs, permission) {
            { enabled: Boolean ->
                setReminderModes(
                    activity,
                    prefs,
                    permission,
                    notificationsDelegate,
                    soundRemindersDelegate,
                    notificationsEnabled = enabled,
                    soundEnabled = soundRemindersDelegate.value,
                )
                Unit
            }
        },
    )

    // Mirrors the pop-up toggle: the new sound value is paired with notificationsDelegate.value
    // read at call time.
    PhoneReminderMode(
        title = tr("Sound reminders", "声音提醒"),
        iconRes = R.drawable.memo_proto_volume,
        checked = soundRemindersDelegate.value,
        onCheckedChange = remember(activity, prefs, permission) {
            { enabled: Boolean ->
                setReminderModes(
                    activity,
                    prefs,
                    permission,
                    notificationsDelegate,
                    soundRemindersDelegate,
                    notificationsEnabled = notificationsDelegate.value,
                    soundEnabled = enabled,
                )
                Unit
            }
        },
    )

    PhoneTransientNotice(
        reminderPreviewResult,
    )

    // Shown only while errorDelegate holds a message; null hides the line.
    errorDelegate.value?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Enabled only when no test is running and at least one mode is on, so with both modes off the
    // button is disabled.
    PhoneDetailAction(
        label = tr("Test reminders", "测试提醒"),
        iconRes = R.drawable.memo_proto_clock,
        enabled = !previewingReminderDelegate.value &&
            (notificationsDelegate.value || soundRemindersDelegate.value),
        onClick = remember(reminderPreviewResult, activity) {
            {
                // Both modes are read once at click time, so the test uses those values even if a
                // toggle changes while it runs.
                val notifications = notificationsDelegate.value
                val sound = soundRemindersDelegate.value
                // Setting the flag first disables the button until the callback clears it, and
                // clearing the notice removes the previous test's result.
                previewingReminderDelegate.value = true
                reminderPreviewResult.clear()
                MemoReminders.test(activity, notifications, sound) { result ->
                    previewingReminderDelegate.value = false
                    reminderPreviewResult.show(result.reminderTestMessage())
                }
                Unit
            }
        },
    )

    // The hint appears only when some mode is on and MemoReminders.notificationsAvailable returns
    // false.
    if ((notificationsDelegate.value || soundRemindersDelegate.value) &&
        !MemoReminders.notificationsAvailable(activity)
    ) {
        Text(
            tr(
                "Allow system notifications for background reminders and sound.",
                "请在系统设置中允许通知，以接收后台提醒和声音提醒。",
            ),
            color = SecondaryInk,
        )
    }

    TextButton(
        onClick = remember(activity) {
            {
                MemoReminders.openNotificationSettings(activity)
                Unit
            }
        },
        content = { Text(tr("Notification settings", "通知设置")) },
    )

    // The sound settings link appears only while sound reminders are on.
    if (soundRemindersDelegate.value) {
        TextButton(
            onClick = remember(activity) {
                {
                    MemoReminders.openSoundSettings(activity)
                    Unit
                }
            },
            content = { Text(tr("Sound settings", "声音设置")) },
        )
    }
    // remember below has no keys, so its lambda keeps the delegate it captured in the first
    // composition.
    MemoAction(
        label = tr("Done", "完成"),
        click = remember {
            {
                // Stops any running preview before reminderSettingsDelegate is set to false.
                MemoReminders.stopPreview()
                reminderSettingsDelegate.value = false
            }
        },
    )
}
