/*
 * Wraps sendPhoneDeletionCode as a plain () -> Unit so it can be passed wherever a click
 * callback is expected. It forwards the Json instance, request function, scope and the state
 * holders for challenge, code, retry time, busy flag, error, proof and expiry.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class PhoneAccountDeletionSendCodeAction(
    private val json: Json,
    private val request: suspend (String, JsonObject) -> JsonObject,
    private val challenge: androidx.compose.runtime.MutableState<PhoneDeletionChallenge?>,
    private val code: MutableState<String>,
    private val retryAt: MutableLongState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val proof: MutableState<String?>,
    private val expiresAt: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Every invocation forwards the same holder objects the constructor received, so repeated
        // sends all work on one shared set of state.
        sendPhoneDeletionCode(
            json,
            request,
            challenge,
            code,
            retryAt,
            scope,
            busy,
            error,
            proof,
            expiresAt,
        )
    }
}
