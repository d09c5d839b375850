/*
 * Pairs two boolean flags, reboot and factoryReset, as a data class.
 */
package app.lorsaza.memo

data class DisplayPowerCapabilities(val reboot: Boolean, val factoryReset: Boolean)
