/*
 * Prepares app configuration in two steps: it first marks an older install in shared preferences
 * when needed, then fetches the provider config from the server and publishes it to the providers
 * state.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.jsonObject

private class PhoneAppConfigLoader(private val prefs: SharedPreferences, private val client: MemoClient, private val session: MutableState<MemoSession?>, private val providers: MutableState<MemoProviders?>) {
    suspend fun load() {
        // 이전 세션이 남아 있는데 설치 범위 기록도 vault 장치키도 없으면 legacy 설치로 표시한다.
        if (session.value != null && !prefs.contains("phone_install_scope") && client.vault.get("memo_phone_install") == null) {
            // commit writes synchronously, so the marker is stored before the network call starts.
            prefs.edit().putString("phone_install_scope", "legacy").commit()
        }
        // A failure in the request, in parsing, or a missing data key is swallowed, and providers
        // keeps its previous value.
        runCatching {
            val json = client.json
            val bytes = client.response("config?protocol=2", "GET", null, null)
            val data = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
            client.json.decodeFromJsonElement(MemoProviders.serializer(), data)
        }.onSuccess { providers.value = it }
    }
}
