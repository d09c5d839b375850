/*
 * Board status choices; wire is sent in queries and matched against an echo's status.
 */
package app.lorsaza.memo

enum class MemoBoardStatus(val wire: String) { ALL("all"), ON("on"), OFF("off") }
