/*
 * Wraps a SharedPreferences editor as a suspend block. The block commits synchronously and returns
 * commit's success flag.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import kotlinx.coroutines.CoroutineScope

private class CommitEditorAction(
    private val editor: SharedPreferences.Editor,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return editor.commit()
    }
}
