/*
 * Names two security actions, PASSWORD and EMAIL, as a fixed choice.
 */
package app.lorsaza.memo

enum class MemoSecurityAction { PASSWORD, EMAIL }
