package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Suspends until the wake connection state changes, the wake watermark moves
 * above both the current and the acknowledged revision, or the pair of
 * settings-saved signal and orientation differs from [settingsAtStart].
 * Returns the wake state and settings pair that ended the wait.
 */
suspend fun awaitWakeChange(
    wake: MutableStateFlow<MemoWakeState>,
    settingsSavedSignal: MutableIntState,
    currentOrientation: State<String?>,
    currentWake: MemoWakeState,
    acknowledgedRevision: Ref.ObjectRef<Int?>,
    settingsAtStart: Pair<Int, String?>,
): Pair<MemoWakeState, Pair<Int, String?>> = combine(
    wake,
    snapshotFlow { settingsSavedSignal.intValue to currentOrientation.value },
) { state, settings -> state to settings }
    // A connection transition or a watermark above the acknowledged revision ends the wait.
    .first { (state, settings) ->
        val contentAdvanced = state.connected == currentWake.connected && state.watermark > currentWake.watermark && state.watermark > (acknowledgedRevision.element ?: -1)
        // A null acknowledged revision counts as -1. With current watermark 3 and acknowledged 5,
        // watermark 4 keeps waiting and 6 ends it. A new save signal ends it even when the
        // orientation is unchanged.
        state.connected != currentWake.connected || contentAdvanced || settings != settingsAtStart
    }
