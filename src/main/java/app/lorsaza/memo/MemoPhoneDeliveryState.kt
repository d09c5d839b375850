/*
 * Enumerates the delivery states; declaration order fixes each constant's ordinal.
 */
package app.lorsaza.memo

internal enum class MemoPhoneDeliveryState { WAITING, ON, SCHEDULED, OFF }
