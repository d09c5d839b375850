/*
 * Posts the confirm request for a pending connect challenge. On success it clears the challenge
 * and claimant, sets the open flag to false, and increments a counter to signal a phone refresh.
 * Failures become the error message, and busy is reset on every path.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.serialization.json.jsonObject

private suspend fun confirmConnection(client: MemoClient, current: ConnectChallenge, token: String, connection: MemoConnection, challengeState: MutableState<ConnectChallenge?>, claimantState: MutableState<AdditionalMemoClaim?>, openState: MutableState<Boolean>, refreshPhonesState: MutableIntState, errorState: MutableState<String?>, busyState: MutableState<Boolean>) {
    try {
        val json = client.json
        val body = client.response(
            current.path("confirm"),
            "POST",
            current.request(),
            token,
        )
        // The reply is decoded as UTF-8 JSON. getValue throws if "data" is missing, and the catch
        // below reports that as an error.
        val data = json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject.getValue("data")
        val confirmed = client.json.decodeFromJsonElement(MemoConnection.serializer(), data)
        // The confirmation is rejected if the returned display id differs from the expected
        // connection.
        check(confirmed.display.id == connection.display.id) { "Check failed." }
        challengeState.value = null
        claimantState.value = null
        openState.value = false
        refreshPhonesState.intValue += 1
    } catch (exception: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than showing as an error. The
        // finally block still clears busy.
        throw exception
    } catch (reason: Exception) {
        errorState.value = reason.message
    } finally {
        busyState.value = false
    }
}
