/*
 * Shows the phones linked to a frame, lets the user pair another phone through a dialog, and lets
 * them remove one. MemoConnectedPhones polls the phone list every 30 seconds while online. Opening
 * the Add Phone dialog starts a second effect. That effect creates a pairing and polls its status
 * every 2.5 seconds until a phone confirms, then closes the dialog and bumps refreshPhones so the
 * list reloads at once. closeAddPhoneDialog clears the dialog state and asks the server to cancel
 * the pairing. Each row draws ConnectedMemoPhoneAvatar, which shows initials until a fetched avatar
 * replaces them.
 */
package app.lorsaza.memo

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.jallador.core.ApiException
import com.jallador.core.sha256
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Trusts phone.platform only when it is exactly "android" or "ios", and otherwise falls back to
 * the label. For example, platform "web" with label " iPhone " gives "ios", and any other label
 * gives "unknown".
 */
fun connectedMemoPhonePlatform(phone: ConnectedMemoPhone): String = phone.platform
    .takeIf { it == "android" || it == "ios" }
    ?: when (phone.label.trim().lowercase()) {
        "android phone" -> "android"
        "iphone" -> "ios"
        else -> "unknown"
    }

/**
 * Returns the avatar path only when it equals the exact form built from the id and profileVersion.
 * For id X and version 3 it must be "display/phones/X/avatar?v=3". Anything else yields null, so
 * no fetch happens and the initials stay.
 */
fun connectedMemoAvatarPath(phone: ConnectedMemoPhone): String? =
    phone.avatarPath?.takeIf {
        // A negative version is rejected. The regex checks only that the id is 36 characters of
        // hex digits and dashes, not where the dashes sit.
        phone.profileVersion >= 0 &&
            phone.id.matches(Regex("[a-fA-F0-9-]{36}")) &&
            it == "display/phones/${phone.id}/avatar?v=${phone.profileVersion}"
    }

/**
 * Joins origin, token and path with newlines and passes the UTF-8 bytes through sha256 under a
 * fixed prefix. The same path under a different token therefore gets a separate cache entry.
 */
fun connectedMemoAvatarCacheKey(origin: String, token: String, path: String) =
    "memo-linked-phone-avatar/${sha256("$origin\n$token\n$path".toByteArray(Charsets.UTF_8))}"

/**
 * Draws a 44 dp circular avatar for one phone, fetching and decoding the image at most once per
 * cache key and falling back to initials.
 */
@Composable
private fun ConnectedMemoPhoneAvatar(
    client: MemoClient,
    token: String,
    phone: ConnectedMemoPhone,
    name: String,
    online: Boolean
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val loader = remember(context) { MemoDisplayImages.loader(context) }
    val path = connectedMemoAvatarPath(phone)
    // Recomputed only when the token or the validated path changes, so a new profileVersion
    // produces a new key.
    val cacheKey = remember(token, path) {
        path?.let { connectedMemoAvatarCacheKey("https://www.photo-frame.example", token, it) }
    }
    // Seeded synchronously from the loader's memory cache, so an avatar decoded earlier shows on
    // the first frame without a request. It resets whenever the key changes.
    val bitmap = remember(cacheKey) {
        mutableStateOf(cacheKey?.let { loader.memoryCache?.get(MemoryCache.Key(it))?.bitmap })
    }
    // Restarts when the client, key or online state changes, which cancels any retry still in
    // progress.
    LaunchedEffect(client, cacheKey, online) {
        // Skips the fetch when offline, when there is no valid path, or when the memory cache
        // already supplied a bitmap.
        if (!online || path == null || cacheKey == null || bitmap.value != null) return@LaunchedEffect
        // Makes up to three attempts, waiting 0, 1000 and then 2000 ms before each. After the
        // third failure the initials remain until a key changes.
        repeat(3) { attempt ->
            if (attempt > 0) delay(1_000L * attempt)
            try {
                val bytes = client.savedPhoto(path, token)
                // Decodes at the on-screen 44 dp size in pixels, kept at 1 or more so the request
                // never asks for a zero size.
                val sizePx = with(density) { 44.dp.roundToPx() }.coerceAtLeast(1)
                // memoryCacheKey stores the decoded result under cacheKey, so the lookup at the
                // top finds it on later compositions.
                val request = ImageRequest.Builder(context)
                    .data(bytes)
                    .memoryCacheKey(cacheKey)
                    .size(sizePx, sizePx)
                    .crossfade(false)
                    .build()
                // An error result or a drawable that is not a BitmapDrawable gives null, and that
                // counts as a failed attempt.
                val image = (loader.execute(request) as? SuccessResult)
                    ?.drawable?.let { it as? BitmapDrawable }?.bitmap
                if (image != null) {
                    bitmap.value = image
                    return@LaunchedEffect
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the effect stops when its keys change or the avatar
                // leaves composition.
                throw error
            } catch (_: Exception) {
                // Try again; the initials stay visible meanwhile.
            }
        }
    }
    // Takes the first code point of up to two whitespace-separated words and uppercases it, so
    // "ana maria lópez" gives "AM". Working on code points keeps characters outside the BMP whole,
    // and a blank name gives an empty string.
    val initials = remember(name) {
        name.trim().split(Regex("\\s+")).take(2).filter(String::isNotEmpty)
            .joinToString("") { it.codePointAt(0).let(Character::toChars).concatToString() }
            .uppercase()
    }
    Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFD9EBFA)), contentAlignment = Alignment.Center) {
        val current = bitmap.value
        if (current != null) {
            Image(current.asImageBitmap(), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(initials, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        }
    }
}

/**
 * Every piece of state below is remembered per token, so a new connection token starts from a
 * clean list, no pairing and no error.
 */
@Composable
fun MemoConnectedPhones(
    client: MemoClient,
    connection: MemoConnection,
    online: Boolean,
    room: String,
    zone: String,
    onDisconnect: () -> Unit
) {
    val token = connection.token
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet. While it is null, the Connect button and the
    // empty-list message stay hidden.
    var phones by remember(token) { mutableStateOf<List<ConnectedMemoPhone>?>(null) }
    var challenge by remember(token) { mutableStateOf<ConnectChallenge?>(null) }
    var claimant by remember(token) { mutableStateOf<AdditionalMemoClaim?>(null) }
    // Set by a 410 from the status poll, so that the next run of the pairing effect creates a
    // fresh pairing instead of reusing the old one.
    var expired by remember(token) { mutableStateOf(false) }
    var open by remember(token) { mutableStateOf(false) }
    // Used only as an effect key: incrementing it restarts the list poll, which fetches
    // immediately.
    var refreshPhones by remember(token) { mutableIntStateOf(0) }
    var pairingRestart by remember(token) { mutableIntStateOf(0) }
    // True while a removal request runs. It disables every action button and blocks dismissing the
    // dialogs.
    var busy by remember(token) { mutableStateOf(false) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var selectedPhone by remember(token) { mutableStateOf<ConnectedMemoPhone?>(null) }
    val requester = remember(token) { FocusRequester() }
    var restoreConnectFocus by remember(token) { mutableStateOf(false) }

    // After the Add Phone dialog closes, focus returns to the Connect button once the
    // phone list is shown and the frame is online.
    LaunchedEffect(open, online, phones != null) {
        // phones != null is one of the effect keys, so this runs again once the first list
        // arrives, even if the dialog closed earlier.
        if (!open && restoreConnectFocus && online && phones != null) {
            requester.requestFocus()
            restoreConnectFocus = false
        }
    }

    // Polls forever while online. The effect is cancelled and restarted when the token, online
    // state or refreshPhones changes.
    LaunchedEffect(token, online, refreshPhones) {
        if (!online) return@LaunchedEffect
        while (true) {
            try {
                val bytes = client.response("display/phones", "GET", null, token)
                // The response is an envelope whose "data" member holds the list. A missing member
                // throws, and the message is shown like any other failure.
                phones = client.json.decodeFromJsonElement<List<ConnectedMemoPhone>>(
                    client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                )
                error = null
            } catch (error: CancellationException) {
                throw error
            } catch (failure: Exception) {
                // A failure keeps the last good list and only sets the error text.
                error = failure.message
            }
            // The wait also follows a failure, so a failed fetch is retried after 30 seconds.
            delay(30_000)
        }
    }

    // While the Add Phone dialog is open, create a pairing if needed and poll it until a phone confirms.
    LaunchedEffect(token, open, online, pairingRestart) {
        if (!open || !online) return@LaunchedEffect
        try {
            // An existing challenge is reused when the effect restarts, for example after going
            // offline and back, unless it expired.
            if (challenge == null || expired) {
                // Clears the previous claimant so status from an old pairing is not shown beside
                // the new one.
                claimant = null
                expired = false
                val verifier = memoSecret()
                val body = buildJsonObject {
                    put("addPhone", true)
                    put("verifier", verifier)
                }
                val bytes = client.response("display/pairings", "POST", body, token)
                val pairing = client.json.decodeFromJsonElement<MemoPairing>(
                    client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                )
                challenge = ConnectChallenge(pairing, verifier)
            }
            val active = challenge ?: return@LaunchedEffect
            while (true) {
                val bytes = client.response(active.path("status"), "POST", active.request(), token)
                val next = client.json.decodeFromJsonElement<AdditionalMemoClaim>(
                    client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                )
                claimant = next
                // On confirmation the pairing is dropped, the dialog closes and the list reloads.
                // Setting open to false would also cancel this effect.
                if (next.confirmed) {
                    challenge = null
                    open = false
                    refreshPhones += 1
                    return@LaunchedEffect
                }
                delay(2_500)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (failure: ApiException) {
            // A 410 is treated as expiry and is not shown as an error. expired is not an effect
            // key, so bumping pairingRestart restarts the effect, which makes a new pairing.
            expired = failure.status == 410
            if (expired) pairingRestart += 1 else error = failure.message
        } catch (failure: Exception) {
            error = failure.message
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The Connect button appears only after the first list load.
            if (phones != null) {
                Button(
                    onClick = { restoreConnectFocus = true; open = true },
                    modifier = Modifier.focusRequester(requester),
                    enabled = online && !busy
                ) {
                    Text(tr("Connect Phone", "连接手机"))
                }
            }
        }
        val list = phones
        // Shown only for a loaded empty list, not while loading.
        if (list != null && list.isEmpty()) {
            Text(tr("No phones connected yet.", "还没有已连接的手机。"), color = SecondaryInk)
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            (phones ?: emptyList()).forEachIndexed { index, phone ->
                val name = phone.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: tr("Memo user", "Memo 用户")
                val platform = when (connectedMemoPhonePlatform(phone)) {
                    "android" -> tr("Android", "安卓")
                    "ios" -> tr("iPhone", "苹果")
                    else -> tr("Phone", "手机")
                }
                // Dividers go between rows only, never above the first.
                if (index > 0) HorizontalDivider(color = Color(0xFFEDF2F6))
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ConnectedMemoPhoneAvatar(client, token, phone, name, online)
                    Text(name, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(platform, color = SecondaryInk, fontSize = 17.sp)
                    // Opens the confirmation dialog rather than removing the phone straight away.
                    TextButton(
                        onClick = { selectedPhone = phone },
                        enabled = online && !busy,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) {
                        Text(tr("Remove", "移除"))
                    }
                }
            }
        }
        if (!online) {
            Text(tr("Connect to Wi-Fi to manage phones.", "连接 Wi-Fi 后管理手机。"), color = SecondaryInk)
        }
        // Hidden while the dialog is open, because the dialog screen receives the same error
        // itself.
        if (!open) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        TextButton(onClick = onDisconnect, enabled = online && !busy) {
            Text(tr("Disconnect", "断开连接"))
        }
    }

    // Outside taps and back presses are ignored while busy. Both they and onClose go through
    // closeAddPhoneDialog.
    if (open) {
        Dialog(
            onDismissRequest = {
                if (!busy) closeAddPhoneDialog(online, scope, challenge, { challenge = it },
                    { claimant = it }, { open = it }, { error = it }, client, token)
            },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            AddPhoneMemoScreen(room, challenge, claimant, error, busy, onClose = {
                closeAddPhoneDialog(online, scope, challenge, { challenge = it },
                    { claimant = it }, { open = it }, { error = it }, client, token)
            })
        }
    }

    selectedPhone?.let { phone ->
        AlertDialog(
            onDismissRequest = { if (!busy) selectedPhone = null },
            title = { MemoTabletDialogHeading(tr("Remove Phone from this Frame?", "从此相框移除手机？")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(phone.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: phone.label,
                        fontWeight = FontWeight.SemiBold)
                    // The label is repeated under the name only when a display name exists, since
                    // otherwise the label is already the heading.
                    if (!phone.displayName.isNullOrBlank()) Text(phone.label, color = SecondaryInk)
                    Text(tr("This phone will no longer be connected to %s. Other phones stay connected.",
                        "这部手机将与 %s 断开连接。其他手机仍保持连接。").format(room))
                }
            },
            dismissButton = { MemoTabletDialogCancel(!busy) { selectedPhone = null } },
            confirmButton = {
                MemoTabletDialogConfirm(tr("Remove", "移除"), busy, enabled = !busy) {
                    // Setting busy first disables the confirm button, so a second tap cannot send
                    // a duplicate delete.
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val bytes = client.response("display/phones/${phone.id}", "DELETE", null, token)
                            // The decoded value is discarded. Decoding only checks that the
                            // envelope has a "data" object and throws if it does not.
                            client.json.decodeFromJsonElement<JsonObject>(
                                client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                            )
                            // Success closes the dialog and bumps refreshPhones, so the list
                            // reloads without waiting 30 seconds.
                            selectedPhone = null
                            refreshPhones++
                        } catch (error: CancellationException) {
                            throw error
                        } catch (failure: Exception) {
                            // On failure the dialog stays open, and a blank message leaves any
                            // earlier error in place.
                            failure.message?.takeIf { it.isNotBlank() }?.let { error = it }
                        } finally {
                            // Runs on every outcome, including cancellation, so the buttons are
                            // never left disabled.
                            busy = false
                        }
                    }
                }
            }
        )
    }
}

/**
 * Resets the Add Phone dialog through the supplied setters and, when a pairing was active, asks
 * the server to cancel it.
 */
private fun closeAddPhoneDialog(
    online: Boolean, scope: CoroutineScope, challenge: ConnectChallenge?,
    clearChallenge: (ConnectChallenge?) -> Unit,
    clearClaimant: (AdditionalMemoClaim?) -> Unit,
    close: (Boolean) -> Unit, clearError: (String?) -> Unit,
    client: MemoClient, token: String
) {
    // Captured before clearChallenge nulls the state, because the cancel request still needs the
    // pairing.
    val active = challenge
    clearChallenge(null)
    clearClaimant(null)
    // Closing changes the pairing effect's open key, which cancels its status polling.
    close(false)
    clearError(null)
    // The cancel request is sent only when online and a pairing existed. It runs in the
    // composable's scope, so it outlives the dialog.
    if (active != null && online) {
        scope.launch {
            try {
                val bytes = client.response(active.path("cancel"), "POST", active.request(), token)
                client.json.decodeFromJsonElement<JsonObject>(
                    client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Cancelling the pairing is best effort.
            }
        }
    }
}
