/*
 * Holds a set of on/off switches and optional string settings as one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package app.lorsaza.memo

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key yields false or null for it
 * instead of failing.
 */
@Serializable
internal data class MemoProviders(
    val google: Boolean = false,
    val apple: Boolean = false,
    val nativeApple: Boolean = false,
    val googleServerClientId: String? = null,
    val googleIOSClientId: String? = null,
    val providerAuthOrigin: String? = null,
    val memoGroups: Boolean = false,
    val installPairing: Boolean = false,
    val memoPrivateMedia: Boolean = false,
    val memoMediaUploadOrigin: String? = null,
    val roomInvites: Boolean = false,
    val memoWeekdaySchedules: Boolean = false,
    val commercialAuth: Boolean = false,
    val strictEmailAuth: Boolean = false,
    val commercialOperations: Boolean = false,
    val screenReplacement: Boolean = false,
    val memoBoardFilters: Boolean = false,
    val memoImageVariants: String? = null,
)
