/*
 * Asks the server for the current state of a stored account-deletion receipt and saves the answer
 * only after checking that it matches the receipt that was asked about.
 */
package app.lorsaza.memo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal suspend fun deletionStatusCheck(
    previous: PhoneStoredDeletionReceipt,
    client: MemoClient,
    statusToken: String,
    install: JsonObject,
    deletionReceiptKey: String,
    prefs: SharedPreferences,
    deletionReceiptDelegate: MutableState<PhoneStoredDeletionReceipt?>,
    legacyDeletionNoticeDelegate: MutableState<String?>,
) {
    // A receiptId takes priority, and the request id is the fallback when the stored receipt has
    // none.
    val requestId = previous.receipt.receiptId ?: previous.receipt.requestId
    val request = buildJsonObject {
        put("receiptId", requestId)
        put("statusToken", statusToken)
        put("install", install)
    }
    // getValue throws if the reply has no data field, so a malformed reply fails before any check
    // or save.
    val value = client.response(
        "account/deletion/status", "POST", request, null,
    ).decodeToString()
        .let { client.json.parseToJsonElement(it).jsonObject.getValue("data") }
        .let { client.json.decodeFromJsonElement<PhoneDeletionReceipt>(it) }
    // The server has to answer for the same receipt with a known status.
    check(value.receiptId == requestId && value.status in listOf("pending", "complete")) { "Check failed." }
    // The sent statusToken replaces whatever token the reply carries, so the persisted receipt
    // keeps the token this call was made with.
    persistDeletionReceipt(
        client, deletionReceiptKey, prefs, deletionReceiptDelegate,
        legacyDeletionNoticeDelegate, value.copy(statusToken = statusToken), install,
    )
}
