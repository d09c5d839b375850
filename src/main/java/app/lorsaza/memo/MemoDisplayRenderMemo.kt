/*
 * Decides, on each composition, what the reading canvas may offer for one memo occurrence, and
 * checks confirmation taps again before any receipt is written. The caller passes in the display,
 * settings and receipt state as mutable holders, and this class both reads and writes them. For
 * each call it works out whether the occurrence is acknowledged and whether it can be confirmed.
 * It then builds remembered callbacks and passes the results to MemoReadingCanvas. A tap on the
 * confirmation callback runs acknowledgeConfirmation, which may append a PendingDisplayReceipt
 * through persistReceipts.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.Pair

// Renders one memo occurrence on the reading canvas, with its confirmation and first-pairing handlers.
internal class MemoDisplayRenderMemo(
    private val selected: MemoNote?,
    private val readingPage: MutableIntState,
    private val renderedBinding: String?,
    private val confirmableKeys: MutableState<Set<String>?>,
    private val active: List<Pair<MemoNote, Occurrence>>,
    private val receiptStore: MemoDisplayReceipts,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val priorityTop: Dp,
    private val chromeBottom: Dp,
    private val receiptsState: MutableState<List<PendingDisplayReceipt>>,
    private val cache: DisplayCache,
    private val textSizeIndex: MutableIntState,
    private val connection: MutableState<MemoConnection?>,
    private val now: MutableLongState,
    private val receiptError: MutableState<Boolean>,
    private val settingsPage: MutableIntState,
    private val dock: MutableState<Boolean>,
    private val step: MutableIntState,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
    private val brightness: MutableFloatState,
    private val volume: MutableFloatState,
    private val sound: MutableState<Boolean>,
    private val clock: MutableState<Boolean>,
    private val clock24: MutableState<Boolean>,
    private val voiceEnabled: MutableState<Boolean>,
    private val quietHours: MutableState<Boolean>,
    private val showWeather: MutableState<Boolean>,
    private val networkWeather: MutableState<Boolean>,
    private val dateFormat: MutableIntState,
    private val fahrenheit: MutableState<Boolean>,
    private val city: MutableState<WeatherCity?>,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val settingsSavedSignal: MutableIntState,
    private val playbackDockHeight: MutableState<Dp>,
) {
    // A null pair still draws the canvas, but with no memo, image or confirmation; only the
    // pairing handler can still appear.
    @Composable
    operator fun invoke(pair: Pair<MemoNote, Occurrence>?) {
        val visibleOccurrence = pair?.second
        val visibleNote = pair?.first
        // The null checks come first, so acknowledged is only called when both the note and the
        // occurrence exist.
        val visibleAcknowledged = visibleNote != null && visibleOccurrence != null &&
            acknowledged(receiptsState, visibleNote, visibleOccurrence.start)
        // Confirmation is offered only for the selected memo when it asks for one, is not yet
        // acknowledged and passes memoConfirmationIsCurrent against the current key set.
        val visibleConfirmable = visibleNote != null &&
            visibleNote.askConfirmation &&
            visibleOccurrence != null &&
            !visibleAcknowledged &&
            visibleNote.id == selected?.id &&
            memoConfirmationIsCurrent(visibleNote, confirmableKeys.value)
        // For bottomSafe with the dock shown, a 40dp dock gives 68dp, which is raised to 84dp.
        // Without the dock, a 24dp bottom inset gives 48dp, while a 60dp inset gives 12dp, which
        // is raised to 24dp.
        MemoReadingCanvas(
            note = visibleNote,
            image = visibleNote?.imageHash?.let { hash -> cache.file(hash) },
            sizeIndex = textSizeIndex.intValue,
            readingOffset = readingPage.intValue,
            onPage = remember(readingPage) { { page: Int -> readingPage.intValue = page } },
            confirmed = visibleAcknowledged,
            onAcknowledge = if (visibleConfirmable && visibleNote != null && visibleOccurrence != null) {
                // The keys rebuild the callback whenever the binding, note or occurrence changes,
                // so each tap passes the values that were actually rendered.
                remember(
                    renderedBinding, visibleNote, confirmableKeys, visibleOccurrence, active, receiptStore,
                ) {
                    { acknowledgeConfirmation(renderedBinding, visibleNote, visibleOccurrence) }
                }
            } else null,
            onConnect = if (connection.value == null && selected == null) remember(prefs, locale, client) {
                { openFirstPairing(
                    settingsPage, dock, step, prefs, locale, name, location,
                    zone, manualZone, brightness, volume, sound, clock, clock24,
                    voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex,
                    dateFormat, fahrenheit, city, client, interval, transition, newest,
                    standbyClock, keepAwake, boot, settingsSavedSignal,
                ) }
            } else null,
            priorityBottom = (if (dock.value) (playbackDockHeight.value + 28.dp).coerceAtLeast(84.dp)
            else (72.dp - WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()).coerceAtLeast(24.dp)).value,
            priorityTop = priorityTop.value,
            chromeBottom = chromeBottom.value,
            ink = Ink,
            author = visibleNote?.authorName.orEmpty(),
        )
    }

    // Stores a receipt only while the memo still belongs to the bound display and is the active, unacknowledged occurrence.
    private fun acknowledgeConfirmation(
        binding: String?,
        note: MemoNote,
        occurrence: Occurrence,
    ) {
        // The binding was captured when the canvas was drawn; comparing it with the live
        // connection drops taps that arrive after a rebind.
        val current = connection.value
        // A null connection makes both sides read as null, so it fails whenever the binding or the
        // memo's displayId is non-null.
        if (current?.token != binding || current?.display?.id != note.displayId) return
        // The keys and the clock are read once, so every check below judges against the same
        // moment.
        val keys = confirmableKeys.value
        val observedNow = now.longValue
        // The tap is rejected in four cases: confirmation is no longer current; the schedule gives
        // a different occurrence at the observed time; no active entry has the same id, version
        // and occurrence, which rejects versions edited since rendering; or a receipt already
        // exists, which prevents duplicates.
        if (!memoConfirmationIsCurrent(note, keys) || note.schedule.active(observedNow) != occurrence ||
            active.none { (candidate, candidateOccurrence) ->
                candidate.id == note.id &&
                    candidate.version == note.version &&
                    candidateOccurrence == occurrence
            } || acknowledged(receiptsState, note, occurrence.start)
        ) return
        // receiptError becomes true only when persistReceipts returns false. The list passed in is
        // the current receipts plus one new entry that carries the occurrence's start and end.
        receiptError.value = !persistReceipts(
            receiptStore,
            receiptsState,
            receiptsState.value + PendingDisplayReceipt(
                displayId = note.displayId,
                noteId = note.id,
                memoVersion = note.version,
                occurrenceStart = occurrence.start,
                occurrenceEnd = occurrence.end,
            ),
        )
    }
}
