/*
 * Loads the cache's stored sync for the binding; callers must handle a null result.
 */
package app.lorsaza.memo

internal fun persistedSnapshotTask(cache: DisplayCache, binding: MemoConnection): MemoSync? = cache.read(binding)
