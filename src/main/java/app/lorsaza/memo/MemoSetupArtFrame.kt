/*
 * Immutable value pairing a canvas measure with x and y float positions.
 */
package app.lorsaza.memo

data class MemoSetupArtFrame(val canvas: Float, val x: Float, val y: Float)
