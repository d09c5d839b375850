package app.lorsaza.memo

/**
 * Transient Memo editor state.
 */
data class MemoEditorSession(
    val draft: Editor,
    val preview: Boolean = false,
    val pending: PendingMemoSubmission? = null,
    val versionConflict: Boolean = false,
    val submitted: Boolean = false,
)
