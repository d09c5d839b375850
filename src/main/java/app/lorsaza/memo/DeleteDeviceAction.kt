package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

// Deletes the device on the server and returns the "data" object of the response.
internal class DeleteDeviceAction(
    private val client: MemoClient,
    private val device: MemoDisplay,
) : suspend (String) -> JsonObject {
    /**
     * jsonObject throws if the response body is not a JSON object, and getValue throws if it has
     * no "data" key.
     */
    override suspend fun invoke(token: String): JsonObject {
        val data = client.json.parseToJsonElement(
            client.response("devices/${device.id}", "DELETE", null, token).decodeToString(),
        ).jsonObject.getValue("data")
        return client.json.decodeFromJsonElement<JsonObject>(data)
    }
}
