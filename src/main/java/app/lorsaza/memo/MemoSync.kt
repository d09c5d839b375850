/*
 * Holds one serializable sync snapshot: a memo list at a revision and server time, plus optional
 * display and settings data.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input.
 */
@Serializable
data class MemoSync(
    val revision: Int,
    val serverTime: Long,
    val memos: List<MemoNote>,
    val protocol: Int = 1,
    val displayId: String? = null,
    val bindingEpoch: String? = null,
    val connectionState: String = "connected",
    val settings: DisplaySettings? = null,
    val settingsVersion: Int? = null,
)
