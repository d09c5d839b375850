package app.lorsaza.memo

import kotlinx.serialization.Serializable

/** The signed-in account, kept in the vault as memo_session. */
@Serializable
data class MemoSession(
    val accessToken: String,
    val refreshToken: String,
    val user: MemoUser,
)
