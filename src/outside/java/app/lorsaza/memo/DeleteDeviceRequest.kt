/*
 * Builds a suspend function that, given a token, sends a DELETE for one device and decodes the
 * object under the response's payload field.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The device is bound now and the token per call; a non-object body or a missing "data" key throws
 * instead of returning.
 */
internal fun deleteDeviceRequest(
    client: MemoClient,
    device: MemoDisplay,
): suspend (String) -> JsonObject = { token ->
    val json = client.json
    val bytes = client.response("devices/${device.id}", "DELETE", null, token)
    // The response wraps its payload in a "data" field.
    val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
    client.json.decodeFromJsonElement(JsonObject.serializer(), data)
}
