/*
 * Holds a serializable user identity: an id and an email.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
data class MemoUser(
    val id: String,
    val email: String,
)
