/*
 * The reminder settings sheet's pieces: saving both modes (asking for the notification permission
 * when one is on), a mode's switch row, an action with its icon, and what keeps a reminder from
 * opening its memo.
 */
package app.lorsaza.memo

import android.Manifest
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Sets both reminder modes at once. The Compose states are updated first, so the switch rows
 * reading them recompose, and then MemoReminders.save receives the same two flags. The permission
 * request comes last, so the chosen modes are stored whether or not the user later grants it.
 */
internal fun setReminderModes(
    activity: MainActivity,
    prefs: SharedPreferences,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    notifications: MutableState<Boolean>,
    soundReminders: MutableState<Boolean>,
    notificationsEnabled: Boolean,
    soundEnabled: Boolean,
) {
    notifications.value = notificationsEnabled
    soundReminders.value = soundEnabled
    MemoReminders.save(activity, notificationsEnabled, soundEnabled)
    // The permission is asked for only when at least one mode is on and it is not already granted.
    // For example, notifications false and sound true without permission launches the request.
    // Both false never prompts, even without permission.
    if ((notificationsEnabled || soundEnabled) && !MemoReminders.notificationPermissionGranted(activity)) {
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Draws one settings row: a tinted icon, the mode's title and a switch.
 */
@Composable
internal fun PhoneReminderMode(title: String, iconRes: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row spans the full width with 12dp gaps. Since only the title carries weight, the icon
    // and switch keep their natural size and the switch is pushed to the end.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services rely on the title text
        // beside it.
        Icon(painterResource(iconRes), null, tint = Ink)
        Text(title, Modifier.weight(1f), color = Ink)
        // The switch holds no state of its own. It shows checked and reports taps through
        // onCheckedChange, so it only moves if the caller changes the value passed back in.
        Switch(checked, onCheckedChange)
    }
}

/**
 * Draws an icon-and-label text button for the detail view, which the caller can disable.
 */
@Composable
internal fun PhoneDetailAction(label: String, iconRes: Int, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false, the button is drawn greyed out and ignores taps.
    TextButton(onClick, enabled = enabled) {
        Icon(painterResource(iconRes), null)
        // The start padding keeps 8dp between the icon and the label.
        Text(label, Modifier.padding(start = 8.dp))
    }
}

// A reminder waits while the phone is signed out, has no screen yet, or shows an editor, a
// pairing step or any dialog or sheet.
internal fun reminderNavigationBlocked(
    editorSession: MutableState<MemoEditorSession?>,
    session: MutableState<MemoSession?>,
    devicesLoaded: MutableState<Boolean>,
    devices: MutableState<List<MemoDisplay>>,
    pairDialog: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    roomEditor: MutableState<MemoDisplay?>,
    nameEditor: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    firstScreenOwner: MutableState<String?>,
    reminderSettings: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    timeZoneRoomId: MutableState<String?>,
    replacementRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    disconnect: MutableState<MemoDisplay?>,
    invitingRoom: MutableState<MemoDisplay?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    textSizeDialog: MutableState<Boolean>,
    chooseLanguage: MutableState<Boolean>,
): Boolean = editorSession.value != null || session.value == null || !devicesLoaded.value || devices.value.isEmpty() ||
    pairDialog.value || claim.value != null || paired.value != null || roomEditor.value != null || nameEditor.value ||
    securityAction.value != null || firstScreenOwner.value != null || reminderSettings.value ||
    accountDeletionOpen.value || signOutConfirm.value || timeZoneRoomId.value != null || replacementRoom.value != null ||
    remove.value != null || archive.value != null || disconnect.value != null || invitingRoom.value != null ||
    aboutOpen.value || helpOpen.value || feedbackOpen.value || followOpen.value || textSizeDialog.value || chooseLanguage.value
