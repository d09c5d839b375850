/*
 * Combines the latest wake state with a Compose-backed settings snapshot and returns the first
 * pair that warrants another pass. snapshotFlow re-emits whenever either signal counter or the
 * orientation changes.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

// Suspends until the connection changes, a newer unacknowledged watermark arrives,
// or the display settings differ from those at start.
internal suspend fun awaitSettingsChange(
    wake: MutableStateFlow<MemoWakeState>,
    settingsSavedSignal: MutableIntState,
    currentOrientation: State<String>,
    receiptSyncSignal: MutableIntState,
    currentWake: MemoWakeState,
    acknowledgedRevision: Ref.ObjectRef<Int?>,
    settingsAtStart: Triple<Int, String, Int>,
): Pair<MemoWakeState, Triple<Int, String, Int>> = combine(
    wake,
    snapshotFlow {
        // The field order here must match settingsAtStart, or the equality check below compares
        // unrelated values.
        Triple(
            settingsSavedSignal.intValue,
            currentOrientation.value,
            receiptSyncSignal.intValue,
        )
    },
) { nextWake, nextSettings ->
    nextWake to nextSettings
}.first { (nextWake, nextSettings) ->
    when {
        nextWake.connected != currentWake.connected -> true
        // A new watermark must exceed both the starting and the acknowledged one, with -1 standing
        // in when nothing is acknowledged. For example, with a start of 2 and an acknowledged
        // value of 3, a new watermark of 3 does not end the wait.
        nextWake.watermark > currentWake.watermark &&
            nextWake.watermark > (acknowledgedRevision.element ?: -1) -> true
        else -> nextSettings != settingsAtStart
    }
}
