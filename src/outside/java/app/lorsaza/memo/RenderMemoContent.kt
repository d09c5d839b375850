/*
 * Resolves which active occurrence belongs to the given memo and draws it through DisplayCanvas,
 * with a dismiss action that records a display receipt. The note is matched against the active
 * list by id and version. The occurrence found there decides whether the memo already counts as
 * acknowledged and whether dismissing it must persist a new PendingDisplayReceipt. A failed save
 * is reported through receiptError.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class RenderMemoContent(
    private val selected: MemoNote?,
    private val cache: DisplayCache,
    private val active: List<Pair<MemoNote, Occurrence>>,
    private val receiptStore: MemoDisplayReceipts,
    private val receipts: MutableState<List<PendingDisplayReceipt>>,
    private val locale: String,
    private val textSizeIndex: MutableIntState,
    private val receiptError: MutableState<Boolean>,
) : @Composable (MemoNote?) -> Unit {
    @Composable
    override fun invoke(note: MemoNote?) {
        // Matches on id and version together. A note at version 3 against an active entry at
        // version 2 therefore gets no occurrence.
        val occurrence = note?.let { selectedNote ->
            active.firstOrNull {
                it.first.id == selectedNote.id &&
                    it.first.version == selectedNote.version
            }?.second
        }
        // Without a matching occurrence, the canvas receives a null note together with the waiting
        // texts.
        val currentNote = note.takeIf { occurrence != null }
        val displayed = currentNote != null && occurrence != null &&
            acknowledged(receipts, currentNote, occurrence.start)
        // Only the selected memo that is still unacknowledged can be confirmed.
        val requiresConfirmation = (currentNote?.askConfirmation == true && occurrence != null &&
                !displayed && currentNote.id == selected?.id)
        DisplayCanvas(
            note = currentNote,
            cache = cache,
            waitingTitle = label(locale, "Waiting for Memos", "等待新 Memo"),
            waitingDetail = label(locale, "Send a Memo from your phone.", "从手机发来一条 Memo。"),
            textSizeIndex = textSizeIndex.intValue,
            acknowledged = displayed,
            onDismiss = if (requiresConfirmation) {
                {
                    // Record a receipt only while the same occurrence is still active.
                    for ((item, seenOccurrence) in active) {
                        // The non-null assertions hold because onDismiss is built only when
                        // requiresConfirmation is true, which needs both values to be present.
                        if (item.id == currentNote!!.id &&
                            item.version == currentNote.version &&
                            seenOccurrence == occurrence
                        ) {
                            // Rechecks receipts when the click happens, because the state may have
                            // gained this receipt after composition. A second receipt for the same
                            // occurrence is therefore not appended.
                            if (!acknowledged(receipts, currentNote, occurrence!!.start)) {
                                // receiptError becomes true when persistReceipts reports failure
                                // and false on success. The list passed in is the current receipts
                                // plus one entry, so two stored receipts become three.
                                receiptError.value =
                                    !persistReceipts(
                                        receiptStore,
                                        receipts,
                                        receipts.value + PendingDisplayReceipt(
                                            id = currentNote.displayId,
                                            memoId = currentNote.id,
                                            version = currentNote.version,
                                            occurrenceStart = occurrence.start,
                                            occurrenceEnd = occurrence.end,
                                        ),
                                    )
                            }
                            // Stops at the first matching entry, so one click adds at most one
                            // receipt.
                            break
                        }
                    }
                }
            } else {
                null
            },
        )
    }
}
