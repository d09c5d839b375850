/*
 * Starts an external OAuth sign-in by posting a provider and a challenge, reading a URL from the
 * response's data object, storing the verifier and opening that URL in a browser.
 */
package app.lorsaza.memo

import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject

internal class PhoneAppOauthStart(
  private val client: MemoClient,
  private val provider: String,
  private val activity: MainActivity,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // A null verifier makes the !! below throw before any request is sent.
    val verifier = memoSecret()
    val response = client.response(
      "auth/oauth-start",
      "POST",
      memoObject("provider" to provider, "challenge" to memoChallenge(verifier!!)),
      null,
    )
    // Throws if the body is not a JSON object, or if data or url is missing, because getValue has
    // no default; nothing is stored and no browser opens then.
    val url = client.json.decodeFromJsonElement(
      JsonObject.serializer(),
      client.json.parseToJsonElement(response.decodeToString()).jsonObject.getValue("data"),
    ).getValue("url").jsonPrimitive.content
    // The verifier is saved under memo_oauth only after a URL was read, and before the browser is
    // launched.
    client.vault.set("memo_oauth", verifier)
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }
}
