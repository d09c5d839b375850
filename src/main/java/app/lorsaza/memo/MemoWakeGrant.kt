package app.lorsaza.memo

import kotlinx.serialization.Serializable

/** Wake-stream credential: transport, endpoint URL, token and the head revision it was issued at. */
@Serializable
data class MemoWakeGrant(
    val transport: String,
    val wakeUrl: String,
    val wakeToken: String,
    val headRevision: Int,
)
