package app.lorsaza.memo

import androidx.compose.runtime.MutableState

/** Stores the receipt list, and shows it only once the store has committed it. */
internal fun persistReceipts(store: MemoDisplayReceipts, state: MutableState<List<PendingDisplayReceipt>>, list: List<PendingDisplayReceipt>): Boolean =
    store.write(list).also { if (it) state.value = list }
