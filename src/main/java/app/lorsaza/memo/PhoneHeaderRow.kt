/*
 * Draws the phone reader's header: a profile avatar that can start an image pick, the display
 * name, and a button that opens the name editor. Everything is read from and written to the shared
 * PhoneReaderState, so the row follows its busy, profile and commercial-operations flags. The
 * caller supplies the activity-result launcher and handles the returned image.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PhoneHeaderRow(
    reader: PhoneReaderState,
    avatar: ManagedActivityResultLauncher<String, Uri?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneAvatar(
            bytes = reader.profilePhoto,
            // The avatar only opens the image picker when operations are enabled and nothing is running.
            modifier = if (reader.commercialOperations && !reader.busy) {
                Modifier
                    .semantics {
                        // Semantics are attached only on the clickable branch, so accessibility
                        // services announce the action only when a tap actually does something.
                        contentDescription = tr("Change profile photo", "更换头像")
                    }
                    .clickable { avatar.launch("image/*") }
            } else {
                Modifier
            },
            canEdit = reader.commercialOperations,
        )
        // weight(1f) gives the column whatever width remains after the avatar and the 12.dp
        // spacing.
        Column(modifier = Modifier.weight(1f)) {
            // When the profile or its displayName is null, no name text is drawn, but the Modify
            // name button still appears.
            reader.profile?.displayName?.let {
                Text(
                    text = it,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The handler clears the error, seeds draftName from the current name (an empty string
            // when there is none), and then opens the editor, so the editor always starts from
            // fresh values.
            TextButton(
                onClick = {
                    reader.setError(null)
                    reader.draftName = reader.profile?.displayName.orEmpty()
                    reader.nameEditor = true
                },
                modifier = Modifier.offset(x = (-10).dp),
                enabled = !reader.busy,
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text(tr("Modify name", "修改名称")) }
        }
    }
}
