/*
 * Sync pass stages; MEDIA and PERSIST make stalled syncs show the photo notice.
 */
package app.lorsaza.memo

enum class MemoSyncStage { SYNC, MEDIA, PERSIST, ACK }
