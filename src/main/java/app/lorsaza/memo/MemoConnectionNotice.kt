/*
 * Names the connection situations that a memo notice can describe.
 */
package app.lorsaza.memo

enum class MemoConnectionNotice { NO_NETWORK, SIGN_IN_TO_NETWORK, RESTORING, UNAVAILABLE, MEDIA }
