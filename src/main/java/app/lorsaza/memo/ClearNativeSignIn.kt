/*
 * Clears the native provider for the activity, and runCatching discards any exception.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope

suspend fun clearNativeSignIn(scope: CoroutineScope, activity: MainActivity) {
  runCatching { memoClearNativeProvider(activity) }
}
