/*
 * Serializable holder for one label string, visible only within this file.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
internal data class SetupClaimPhone(val label: String)
