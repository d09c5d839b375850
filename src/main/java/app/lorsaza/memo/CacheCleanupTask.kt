/*
 * Waits one frame, then prunes installed cache entries for the next sync on the IO dispatcher, if
 * the attempt is still current. Failures are logged to sync health rather than thrown.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext

internal suspend fun cacheCleanupTask(
    attempt: DisplaySyncAttempt,
    token: String,
    connectivity: DisplayConnectivity,
    link: DisplayLink,
    syncAttempt: MutableState<DisplaySyncAttempt?>,
    connection: MutableState<MemoConnection?>,
    cache: DisplayCache,
    next: MemoSync,
    binding: MemoConnection,
    cacheBinding: Long,
    syncHealth: MutableState<MemoSyncHealth>,
    syncLink: MutableState<DisplayLink?>
) {
    // Let the next frame render before cleaning up.
    withFrameNanos { }
    // Checked after the frame wait, because state can change while suspended.
    DisplaySyncAttemptCoroutine.requireCurrentAttempt(attempt, token, connectivity, link, syncAttempt, connection, Continuation(coroutineContext) {})
    try {
        withContext(Dispatchers.IO) { cache.pruneInstalled(next, binding, cacheBinding) }
    } catch (ex: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; without this, the generic catch
        // below would swallow it.
        throw ex
    } catch (ex: Exception) {
        // After logging under the cache_cleanup tag, the task returns normally.
        logSync(syncHealth, syncLink, "cache_cleanup", ex)
    }
}
