/*
 * Packages a call to close as a () -> Unit object, capturing all its arguments at construction.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CloseAction(
    private val online: Boolean,
    private val scope: CoroutineScope,
    private val challengeState: MutableState<ConnectChallenge?>,
    private val claimantState: MutableState<AdditionalMemoClaim?>,
    private val openState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val client: MemoClient?,
    private val token: String?,
) : () -> Unit {
    /**
     * The MutableState arguments are shared references, so close sees their current values. The
     * other arguments stay as captured.
     */
    override fun invoke(): Unit {
        close(
            online,
            scope,
            challengeState,
            claimantState,
            openState,
            errorState,
            client,
            token,
        )
    }
}
