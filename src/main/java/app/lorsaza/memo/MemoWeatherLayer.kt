/*
 * Names two weather layers; the enum is private to this file.
 */
package app.lorsaza.memo

internal enum class MemoWeatherLayer {
    Header,
    Reading,
}
