/*
 * Renders the text button that cancels the phone account-deletion flow. It hands the closer,
 * coroutine scope, request function and the shared state holders (challenge, busy, proof, error,
 * code, expiry) to phoneAccountDeletionCancel, and it disables itself while busy is true.
 */
package app.lorsaza.memo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class PhoneAccountDeletionCancelButton(
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val challenge: androidx.compose.runtime.MutableState<PhoneDeletionChallenge?>,
    private val busy: MutableState<Boolean>,
    private val proof: MutableState<String?>,
    private val error: MutableState<String?>,
    private val code: MutableState<String>,
    private val expiresAt: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered only on close, scope and request. The state holders are passed
        // as objects, not as values, so a click always hands phoneAccountDeletionCancel the live
        // holders even though they are not keys.
        val cancel = remember(close, scope, request) {
            {
                phoneAccountDeletionCancel(
                    close,
                    challenge,
                    busy,
                    proof,
                    request,
                    scope,
                    error,
                    code,
                    expiresAt,
                )
            }
        }
        // Reading busy.value here makes the button recompose and toggle its enabled flag whenever
        // busy changes.
        TextButton(onClick = cancel, enabled = !busy.value) {
            Text(tr("Cancel", "取消"))
        }
    }
}
