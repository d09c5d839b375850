/*
 * Tracks time-limited grants, one per note, that let a photo hash be shown on a display. Every
 * method locks the instance, and the revoking methods return the hashes that no remaining grant
 * shares. Blocked notes, blocked groups and the display allow-list last until clear and make later
 * allow calls store nothing.
 */
package app.lorsaza.memo

class MemoPhotoAccess(private val now: () -> Long) {
    private data class Grant(val display: String, val hash: String, val until: Long, val group: String?)

    private val grants = mutableMapOf<String, Grant>()
    private val blockedNotes = mutableSetOf<String>()
    private val blockedGroups = mutableSetOf<String?>()
    /**
     * Null means every display is accepted; once retainDisplays sets it, allow refuses displays
     * outside it.
     */
    private var displays: Set<String>? = null

    @Synchronized
    fun clear() {
        grants.clear(); blockedNotes.clear(); blockedGroups.clear(); displays = null
    }

    // Returns the previous hash of the note if no grant references it any more.
    @Synchronized
    fun allow(
        note: String,
        display: String,
        hash: String,
        tokenRemaining: Long? = null,
        group: String? = null
    ): Set<String> {
        if (blockedNotes.contains(note) || blockedGroups.contains(group) ||
            displays?.contains(display) == false
        ) return emptySet()
        val old = grants[note]?.hash?.takeIf { it != hash }
        // Grants last at most 30 seconds, capped by the remaining token time.
        val duration = minOf(30_000L, tokenRemaining ?: 30_000L).coerceAtLeast(0L)
        grants[note] = Grant(display, hash, now() + duration, group)
        return if (old != null && grants.values.none { it.hash == old }) setOf(old) else emptySet()
    }

    @Synchronized
    fun allows(note: String, hash: String): Boolean =
        grants[note]?.let { it.hash == hash && now() < it.until } == true

    // True while some note still holds a live grant for the hash.
    @Synchronized
    fun grants(hash: String): Boolean = grants.values.any { it.hash == hash && now() < it.until }

    @Synchronized
    fun refresh(note: String, hash: String, remaining: Long?): Boolean =
        grants[note]?.takeIf { it.hash == hash }?.let {
            // Re-running allow restarts the duration from now while keeping the stored display and
            // group.
            allow(note, it.display, hash, remaining, it.group)
        } != null

    @Synchronized
    fun revoke(note: String): Set<String> {
        val old = grants.remove(note)?.hash ?: return emptySet()
        // Several notes may share a hash, so it is reported only after its last grant is gone.
        return if (grants.values.none { it.hash == old }) setOf(old) else emptySet()
    }

    @Synchronized
    fun revoke(note: String, expectedHash: String): Set<String> {
        if (grants[note]?.hash != expectedHash) return emptySet()
        return revoke(note)
    }

    @Synchronized
    fun invalidate(note: String): Set<String> {
        blockedNotes.add(note)
        return revoke(note)
    }

    @Synchronized
    fun invalidateGroup(group: String): Set<String> {
        blockedGroups.add(group)
        return grants.filterValues { it.group == group }.keys.flatMap { revoke(it) }.toSet()
            .filter { hash -> grants.values.none { grant -> grant.hash == hash } }.toSet()
    }

    @Synchronized
    fun retainDisplays(allowed: Set<String>): Set<String> {
        displays = allowed
        return grants.filterValues { it.display !in allowed }.keys.flatMap { revoke(it) }.toSet()
            .filter { hash -> grants.values.none { it.hash == hash } }.toSet()
    }
}
