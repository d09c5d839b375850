package app.lorsaza.memo

import java.util.Locale

/** A language entry from the language manifest. */
data class MemoLocale(
    val tag: String,
    val pack: String,
    val label: String,
    val rtl: Boolean,
) {
    /** Upper-cased language part of the tag. */
    val abbreviation: String get() = tag.substringBefore('-').uppercase(Locale.ROOT)
}
