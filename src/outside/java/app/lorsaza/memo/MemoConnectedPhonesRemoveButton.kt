/*
 * Shows a red text button that sends a DELETE for one connected phone to the display and then
 * bumps the phone-list refresh counter. While the request runs, the shared busy flag disables this
 * button and anything else reading that flag, and the finally block clears it in every outcome. On
 * success the pending removal is cleared and the counter rises. On failure the exception message
 * goes into the error state and the pending removal is also cleared.
 */
package app.lorsaza.memo

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private class MemoConnectedPhonesRemoveButton(
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val phone: ConnectedMemoPhone,
    private val token: String,
    private val removing: MutableState<ConnectedMemoPhone?>,
    private val refreshPhones: MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() = TextButton(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                try {
                                    val json = client.json
                                    val bytes = client.response("display/phones/${phone.id}", "DELETE", null, token)
                                    // The payload sits under the "data" field of the response body.
                                    val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                                    // A missing "data" field or a payload that is not a JSON
                                    // object throws here, so the error branch runs and the refresh
                                    // counter is not raised.
                                    client.json.decodeFromJsonElement(JsonObject.serializer(), data)
                                    removing.value = null
                                    // Each success raises the counter by one, for example from 3
                                    // to 4, which gives its readers a new value.
                                    refreshPhones.intValue = refreshPhones.intValue + 1
                                } catch (cause: CancellationException) {
                                    // Cancellation is rethrown so the coroutine ends as cancelled
                                    // instead of being reported through the error state.
                                    throw cause
                                } catch (cause: Exception) {
                                    error.value = cause.message
                                    removing.value = null
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        enabled = !busy.value,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text(memoConnectedPhonesButtonLabel()) }
}
