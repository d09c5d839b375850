/*
 * Defines exactly two choices, ROOM and TIME_ZONE, carrying no extra data.
 */
package app.lorsaza.memo

internal enum class DeviceEditor { ROOM, TIME_ZONE }
