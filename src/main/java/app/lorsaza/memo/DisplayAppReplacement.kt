/*
 * The display's side of a physical screen replacement, once the phone's claim of the first code
 * was confirmed as one: the preparation screen stages the room's snapshot and reports ready, and
 * when the phone commits, the room's new connection is stored, the staged photos and snapshot seed
 * the display's replica, and the acknowledgement is recorded before the display switches to the
 * connection, whose first sync checks it. The preparation is kept in memo_display so a restart
 * resumes it; a cancelled or failed one leaves an expired code.
 */
package app.lorsaza.memo

import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jallador.core.sha256
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** memo_display key of the replacement this display prepares. */
internal const val MEMO_PHYSICAL_REPLACEMENT = "physical_replacement"

@Composable
internal fun DisplayAppReplacement(
    preparation: MemoPhysicalPreparation,
    client: MemoClient,
    activity: MainActivity,
    online: Boolean,
    prefs: SharedPreferences,
    replacementAckPreferences: SharedPreferences,
    cache: DisplayCache,
    connection: MutableState<MemoConnection?>,
    physicalReplacement: MutableState<MemoPhysicalPreparation?>,
    replacementInstalling: MutableState<Boolean>,
    replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    pairingExpired: MutableState<Boolean>,
) {
    MemoDisplayReplacementPreparation(
        preparation, client, activity, online,
        persist = { prefs.edit().putString(MEMO_PHYSICAL_REPLACEMENT, client.json.encodeToString(MemoPhysicalPreparation.serializer(), it)).apply() },
        install = { status, staging ->
            replacementInstalling.value = true
            try {
                val incoming = MemoConnection(checkNotNull(status.token), checkNotNull(status.display))
                val snapshot = checkNotNull(readStaged(staging))
                val binding = cache.bindingVersion
                // The stored connection is the binding; the display switches to it only once the
                // acknowledgement is recorded, so the sync that starts on the switch finds it to check.
                memoInstallCommittedReplacement(
                    incoming, preparation.room.id, { client.vault.get(MEMO_DISPLAY_CONNECTION)?.let { client.json.decodeFromString(MemoConnection.serializer(), it) } },
                    bind = {
                        client.vault.set(MEMO_DISPLAY_CONNECTION, client.json.encodeToString(MemoConnection.serializer(), incoming))
                    },
                    seed = {
                        withContext(Dispatchers.IO) {
                            installReplacementImages(snapshot, status, incoming.display, staging, cache, binding)
                            cache.prepare(snapshot.snapshot, binding)
                            cache.confirm(snapshot.snapshot, incoming, binding)
                        }
                    },
                    finish = {
                        val pending = MemoReplacementPendingAck(status.replacementId, incoming.display.id, sha256(incoming.token.toByteArray(Charsets.UTF_8)), preparation.room.name)
                        replacementAckPreferences.edit().putString("pending", client.json.encodeToString(MemoReplacementPendingAck.serializer(), pending)).commit()
                        prefs.edit().remove(MEMO_PHYSICAL_REPLACEMENT).commit()
                        clearStaging(staging)
                        replacementPendingAck.value = pending
                        physicalReplacement.value = null
                        connection.value = incoming
                    },
                )
            } finally {
                replacementInstalling.value = false
            }
        },
        cancelled = {
            prefs.edit().remove(MEMO_PHYSICAL_REPLACEMENT).apply()
            physicalReplacement.value = null
            pairingExpired.value = true
        },
        wifi = { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
    )
}
