/*
 * Serializable holder for one label string, visible only within this file.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

@Serializable
private data class SetupClaimPhone(val label: String)
