/*
 * Renames a device by sending a PATCH to devices/{id} with memoRoomName's result for roomName and
 * the device's settings version. It then decodes the updated device from the response's data
 * field.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class UpdatedRoomRequest(
  private val client: MemoClient,
  private val display: MemoDisplay,
  private val roomName: MutableState<String>,
) : suspend (String) -> MemoDisplay {
  override suspend fun invoke(token: String): MemoDisplay {
    val bytes = client.response(
      "devices/${display.id}",
      "PATCH",
      buildJsonObject {
        // checkNotNull throws IllegalStateException before any request is sent if memoRoomName
        // returns null for the current text. A null settingsVersion is sent as expectedVersion 0.
        put("name", checkNotNull(memoRoomName(roomName.value)))
        put("expectedVersion", display.settingsVersion ?: 0)
      },
      token,
    )
    // The updated device comes back wrapped in a "data" field.
    val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
    return client.json.decodeFromJsonElement(MemoDisplay.serializer(), data)
  }
}
