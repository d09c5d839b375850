/*
 * Binds one note to a show callback, giving a no-argument click handler.
 */
package app.lorsaza.memo

private class ShowNoteAction(
    private val show: (MemoNote) -> Unit,
    private val note: MemoNote
) : () -> Unit {
    override fun invoke() {
        show(note)
    }
}
