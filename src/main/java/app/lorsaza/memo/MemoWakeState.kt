package app.lorsaza.memo

/** What the wake plane visibly knows. [watermark] is -1 until a wake has been seen. */
data class MemoWakeState(
    val connected: Boolean = false,
    val watermark: Int = -1,
)
