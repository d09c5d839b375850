/*
 * Serializable claim of an optional owner and phone plus a confirmed flag, all defaulted.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class AdditionalMemoClaim(
    val owner: String? = null,
    val phone: ConnectedMemoPhone? = null,
    val confirmed: Boolean = false
)
