package app.lorsaza.memo

import androidx.compose.runtime.MutableState

/** Stores the receipt list, and shows it only once the store has committed it. */
internal fun persistReceipts(store: MemoDisplayReceipts, state: MutableState<List<PendingDisplayReceipt>>, list: List<PendingDisplayReceipt>): Boolean =
    store.write(list).also { if (it) state.value = list }

/** Whether this occurrence was confirmed: by the server's answer or by a receipt this display holds. */
internal fun acknowledged(receipts: MutableState<List<PendingDisplayReceipt>>, note: MemoNote, start: Long): Boolean =
    note.acknowledgedFor == start || receipts.value.any { it.noteId == note.id && it.occurrenceStart == start }
