/*
 * Loads the saved draft journal for a binding from the store.
 */
package app.lorsaza.memo

internal fun loadDraftJournal(draftStore: MemoDraftStore, draftBinding: String?): MemoDraftJournal =
    draftStore.load(draftBinding)
