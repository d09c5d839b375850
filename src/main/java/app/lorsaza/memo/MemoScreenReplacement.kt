/*
 * Drives a phone-side flow that moves a room onto a new screen through a server-side replacement
 * operation, shown in a modal bottom sheet. A journal holds the operation id, request ids and
 * pairing code, and is stored in the client's vault under a key built from the binding scope and
 * display id, so a restarted screen resumes the same operation. The live server state is kept
 * separately, in memory only. Every user action goes through work, which runs one call at a time,
 * reports failures and re-queries the server. Every server response passes through
 * applyReplacement before it can become the shown state, and the rendered branch is picked from
 * that state in a fixed priority order.
 */
package app.lorsaza.memo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jallador.core.ApiException
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The scope goes through memoPhotoDigest as bytes and the display id is appended raw. Two rooms
 * under one scope therefore get distinct keys, and a different scope changes the key even for the
 * same display id.
 */
internal fun memoReplacementKey(scope: String, displayId: String): String =
    "memo_replacement_${memoPhotoDigest(scope.toByteArray())}_$displayId"

/**
 * Reports only whether anything is stored under the key; it does not decode the journal, so an
 * unreadable entry still counts as present.
 */
internal fun MemoClient.hasReplacement(scope: String, displayId: String): Boolean =
    vault.get(memoReplacementKey(scope, displayId)) != null

/**
 * The caller supplies request as (path, method, body) and gets raw JSON back; every response here
 * is decoded into MemoReplacementState. back leaves the sheet without clearing the journal, while
 * home is reached only after a completed replacement has cleared it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemoScreenReplacement(
    room: MemoDisplay,
    bindingScope: String,
    client: MemoClient,
    enabled: Boolean,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    back: () -> Unit,
    home: () -> Unit,
) {
    // Keyed on both inputs, so a different room or scope recomputes the key, and every state below
    // that is keyed on it resets with it.
    val key = remember(bindingScope, room.id) { memoReplacementKey(bindingScope, room.id) }
    // The stored journal is restored on first composition. A value that fails to decode, or that
    // names another display, yields null, so the screen starts fresh instead of resuming a foreign
    // operation; the vault entry itself is left in place.
    val journalState = remember(key) {
        mutableStateOf(
            client.vault.get(key)?.let { stored ->
                runCatching { client.json.decodeFromString<MemoReplacementJournal>(stored) }.getOrNull()
                    ?.takeIf { it.displayId == room.id }
            },
        )
    }
    // Server state always starts unknown, even when a journal exists; the effect below fills it by
    // querying.
    val replacement = remember(key) { mutableStateOf<MemoReplacementState?>(null) }
    val pairingCode = remember(key) { mutableStateOf("") }
    val working = remember(key) { mutableStateOf(false) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A scan result with no contents does nothing; otherwise the raw text goes through the same
    // claim path as a typed code.
    val scanReplacement = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { value ->
            claim(pairingCode, client, request, journalState, key, room, replacement, scope, working, error, value)
        }
    }
    // Restarts whenever the operation id changes, for example after creation or after the journal
    // is cleared, and whenever the lifecycle object changes.
    LaunchedEffect(journalState.value?.operationId, lifecycle) {
        if (journalState.value?.operationId == null) return@LaunchedEffect
        // Refresh the replacement whenever the screen becomes visible again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // API errors keep their server message and any other exception shows a generic text.
            // Cancellation is rethrown so that leaving STARTED or a key change stops the loop.
            try {
                query(client, request, room, journalState, replacement)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error.value = if (failure is ApiException) {
                    failure.message
                } else {
                    tr(
                        "Couldn’t update the replacement. Check the connection and try again.",
                        "无法更新更换状态，请检查网络并重试。",
                    )
                }
            }
        }
    }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing by swipe or scrim is ignored while a request is in flight, so the sheet cannot
    // close in the middle of a call.
    ModalBottomSheet(onDismissRequest = { if (!working.value) back() }, sheetState = sheet, containerColor = Paper) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                TextButton(back, enabled = !working.value) { Text(strings.cancel()) }
            }
            // The heading priority matches the body below: completed beats committed, which beats
            // ready_to_commit. For example, a state that is both committed and completed shows the
            // ready heading.
            Text(
                when {
                    replacement.value?.completed == true -> tr("Your new screen is ready", "新屏幕已准备就绪")
                    replacement.value?.committed == true -> tr("Getting your screen ready", "正在准备屏幕")
                    replacement.value?.state == "ready_to_commit" -> tr("Review replacement", "确认更换")
                    else -> tr("Replace screen", "更换屏幕")
                },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(room.name, style = MaterialTheme.typography.titleLarge)
            Text(room.timeZone, color = SecondaryInk)
            // The pairing illustration disappears once the operation is committed or terminal.
            if (replacement.value?.committed != true && replacement.value?.terminal != true) {
                GuideArt("phone-pairing-transparent", Modifier.fillMaxWidth().height(160.dp))
            }
            when {
                // Branch order matters: completed is checked before terminal and committed, so a
                // finished operation never falls into the progress view.
                replacement.value?.completed == true -> {
                    Text(
                        tr(
                            "Your room, Memos and schedules are ready on the new screen.",
                            "房间、Memo 和排程已在新屏幕准备就绪。",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // Clearing the journal before going home means the next visit starts a new
                    // replacement instead of re-querying this one.
                    PhoneAuthAction(tr("Back to home", "返回首页"), onClick = {
                        persist(client, key, journalState, null)
                        home()
                    })
                }
                replacement.value?.terminal == true -> {
                    Text(
                        tr(
                            "This replacement has ended. Your room and Memos are unchanged.",
                            "本次更换已结束，房间和 Memo 保持不变。",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // Both the stored journal and the in-memory state are cleared. This drops the
                    // effect's operation id and returns the sheet to the create branch.
                    PhoneAuthAction(tr("Start again", "重新开始"), enabled = !working.value, onClick = {
                        persist(client, key, journalState, null)
                        replacement.value = null
                    })
                }
                // Committed but not completed offers no action here; only the lifecycle refresh
                // advances this view.
                replacement.value?.committed == true -> {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Text(tr("Syncing Memos and room settings…", "正在同步 Memo 与房间设置…"), textAlign = TextAlign.Center)
                    Text(tr("Waiting for your new screen to reconnect", "正在等待新屏幕连接"), color = SecondaryInk, textAlign = TextAlign.Center)
                }
                replacement.value?.state == "ready_to_commit" -> {
                    Text(
                        tr(
                            "The new screen has verified the Memos, photos and room settings. Replace the current screen for this room?",
                            "新屏幕已验证 Memo、照片和房间设置。要为此房间更换屏幕吗？",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // Falls back to 0 photos when the count is absent.
                    Text("${replacement.value?.requiredMediaCount ?: 0} ${tr("photos ready", "张照片已就绪")}", color = SecondaryInk)
                    PhoneAuthAction(tr("Replace screen", "更换屏幕"), enabled = !working.value, onClick = {
                        work(scope, working, error, journalState, client, key, request, room, replacement) {
                            // The state is read again when the coroutine runs. If a refresh has
                            // moved it out of ready_to_commit, the check fails and work reports it
                            // instead of committing.
                            val claimed = checkNotNull(replacement.value?.takeIf { it.state == "ready_to_commit" }) {
                                "Replacement is not ready"
                            }
                            val state = client.json.decodeFromJsonElement<MemoReplacementState>(
                                request("replacements/${claimed.replacementId}/commit", "POST", null),
                            )
                            applyReplacement(room, journalState, replacement, state)
                        }
                    })
                }
                // Both waiting states show only progress; cancel, if allowed, is drawn below the
                // branches.
                replacement.value?.state in listOf("awaiting_confirmation", "preparing_snapshot") -> {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Text(
                        if (replacement.value?.state == "awaiting_confirmation") {
                            tr("Confirm on your new screen to continue.", "请在新屏幕确认以继续。")
                        } else {
                            tr("Your new screen is checking Memos and photos…", "新屏幕正在检查 Memo 和照片…")
                        },
                        textAlign = TextAlign.Center,
                    )
                }
                // Reached when a journal operation exists and a loaded state matched none of the
                // branches above; this is where the pairing code is entered.
                journalState.value?.operationId != null && replacement.value != null -> {
                    Text(
                        tr(
                            "Turn on the new screen, connect it to Wi-Fi, then scan or enter its pairing code.",
                            "开启新屏幕并连接 Wi-Fi，然后扫描或输入它的配对码。",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    OutlinedTextField(
                        value = pairingCode.value,
                        onValueChange = { pairingCode.value = it.filter(Char::isDigit).take(8) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !working.value,
                        label = { Text(tr("8-digit code", "8 位配对码")) },
                        singleLine = true,
                        shape = CircleShape,
                    )
                    // Enabled only at exactly 8 digits.
                    PhoneAuthAction(tr("Continue", "继续"), enabled = !working.value && pairingCode.value.length == 8) {
                        claim(pairingCode, client, request, journalState, key, room, replacement, scope, working, error, pairingCode.value)
                    }
                    // The scanner accepts QR codes only, uses the app's own capture activity,
                    // shows an empty prompt, has no beep and allows any orientation.
                    OutlinedButton(
                        { scanReplacement.launch(ScanOptions().setCaptureActivity(MemoQrCapture::class.java).setPrompt("").setOrientationLocked(false).setDesiredBarcodeFormats("QR_CODE").setBeepEnabled(false)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !working.value,
                        shape = CircleShape,
                    ) { Text(tr("Scan QR code", "扫描二维码")) }
                }
                else -> {
                    Text(
                        tr(
                            "Set up a new screen for this room. Your room, Memos and schedules stay with your account.",
                            "为此房间设置新屏幕，房间、Memo 和排程继续保留在账号中。",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // Requires both the caller's flag and a known binding epoch. The check inside
                    // the block repeats the epoch test because work runs the block later.
                    PhoneAuthAction(tr("Continue", "继续"), enabled = !working.value && enabled && room.bindingEpoch != null, onClick = {
                        work(scope, working, error, journalState, client, key, request, room, replacement) {
                            val binding = checkNotNull(room.bindingEpoch) { "Refresh device bindings" }
                            // A fresh request id is made on each tap and stored in the journal as
                            // createRequestId, together with the binding epoch used.
                            val requestId = UUID.randomUUID().toString()
                            val body = memoObject(
                                "displayId" to room.id,
                                "binding" to binding,
                                "requestId" to requestId,
                            )
                            val created = client.json.decodeFromJsonElement<MemoReplacementState>(request("replacements", "POST", body))
                            // The journal is persisted before applyReplacement because that check
                            // compares the response id with the journal's operation id. In the
                            // other order it would find no operation and throw.
                            persist(
                                client,
                                key,
                                journalState,
                                MemoReplacementJournal(
                                    displayId = created.displayId,
                                    operationId = created.replacementId,
                                    createRequestId = requestId,
                                    expectedBindingEpoch = binding,
                                ),
                            )
                            applyReplacement(room, journalState, replacement, created)
                        }
                    })
                    // Explains why Continue is disabled, in exactly the same two cases.
                    if (!enabled || room.bindingEpoch == null) {
                        Text(
                            tr(
                                "Screen replacement isn’t available yet. Try refreshing your devices.",
                                "暂时无法更换屏幕，请刷新设备后重试。",
                            ),
                            color = SecondaryInk,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
            // Cancel is offered only while the server says the operation can be cancelled and it
            // has not been committed.
            if (replacement.value?.canCancel == true && replacement.value?.committed != true) {
                TextButton({
                    work(scope, working, error, journalState, client, key, request, room, replacement) {
                        val activeReplacement = checkNotNull(replacement.value) { "Replacement is missing" }
                        val cancelled = client.json.decodeFromJsonElement<MemoReplacementState>(
                            request("replacements/${activeReplacement.replacementId}/cancel", "POST", null),
                        )
                        // The cancel response is still validated against the journal before the
                        // journal is cleared and the sheet closes.
                        applyReplacement(room, journalState, replacement, cancelled)
                        persist(client, key, journalState, null)
                        replacement.value = null
                        back()
                    }
                }, enabled = !working.value) {
                    Text(strings.cancel())
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Writes the journal to the vault as JSON, or passes null when clearing. It then mirrors the value
 * into compose state so the effect and the branches react.
 */
private fun persist(
    client: MemoClient,
    key: String,
    state: MutableState<MemoReplacementJournal?>,
    journal: MemoReplacementJournal?,
) {
    client.vault.set(key, journal?.let { client.json.encodeToString(it) })
    state.value = journal
}

/**
 * Rejects a response for another display, or for an operation other than the journal's; check
 * throws IllegalStateException, which work turns into the generic message. Whether a matching
 * state replaces the current one is decided by acceptsAfter against the current value.
 */
private fun applyReplacement(
    display: MemoDisplay,
    journalState: MutableState<MemoReplacementJournal?>,
    replacement: MutableState<MemoReplacementState?>,
    state: MemoReplacementState,
) {
    check(
        state.displayId == display.id &&
            state.replacementId == journalState.value?.operationId,
    )
    if (state.acceptsAfter(replacement.value)) replacement.value = state
}

/**
 * Returns null without any request when no operation is journaled. Otherwise it fetches the
 * journaled operation by id and returns the decoded state even when acceptsAfter declined to show
 * it.
 */
internal suspend fun query(
    client: MemoClient,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    display: MemoDisplay,
    journalState: MutableState<MemoReplacementJournal?>,
    replacement: MutableState<MemoReplacementState?>,
): MemoReplacementState? {
    val operation = journalState.value?.operationId ?: return null
    val state = client.json.decodeFromJsonElement<MemoReplacementState>(
        request("replacements/$operation", "GET", null),
    )
    check(state.displayId == display.id && state.replacementId == operation)
    applyReplacement(display, journalState, replacement, state)
    return state
}

/**
 * Runs one action at a time: a call made while working is set is dropped, not queued. The flag and
 * error are set synchronously before launch, so a quick second tap already sees them.
 */
private fun work(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    journalState: MutableState<MemoReplacementJournal?>,
    client: MemoClient,
    key: String,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    display: MemoDisplay,
    replacement: MutableState<MemoReplacementState?>,
    block: suspend () -> Unit,
) {
    if (working.value) return
    working.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // API errors keep their server message. Anything else, including failed checks and
            // decoding errors, shows a generic bilingual text.
            error.value = if (failure is ApiException) {
                failure.message
            } else {
                tr(
                    "Couldn’t update the replacement. Check the connection and try again.",
                    "无法更新更换状态，请检查网络并重试。",
                )
            }
            // A binding_conflict with no journaled operation clears the stored entry, since
            // without an operation there is nothing to resume.
            if (failure is ApiException && failure.code == "binding_conflict" && journalState.value?.operationId == null) {
                persist(client, key, journalState, null)
            }
            // After any failure the operation is re-queried so the view follows the server. Errors
            // from that refresh are dropped so the first message stays on screen.
            try {
                query(client, request, display, journalState, replacement)
            } catch (_: Exception) {
            }
        } finally {
            // Released in finally, so the buttons re-enable after success, failure or
            // cancellation.
            working.value = false
        }
    }
}

/**
 * Shared by typed and scanned input; the accepted code is written back into the text field before
 * the request starts.
 */
private fun claim(
    pairingCode: MutableState<String>,
    client: MemoClient,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    journalState: MutableState<MemoReplacementJournal?>,
    key: String,
    display: MemoDisplay,
    replacement: MutableState<MemoReplacementState?>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    scanned: String,
) {
    // Calls a pairingCode function rather than the state parameter of the same name. A null result
    // abandons the claim without any message.
    val code = pairingCode(scanned) ?: return
    pairingCode.value = code
    work(scope, working, error, journalState, client, key, request, display, replacement) {
        var journal = checkNotNull(journalState.value) { "Missing replacement" }
        val operation = checkNotNull(journal.operationId) { "Missing operation" }
        // The claim request id is reused while the code is unchanged, so retrying code 12345678
        // resends the same id. A new code, or no id yet, gets a new one. Persisting before the
        // request keeps that id across a restart.
        if (journal.pairingCode != code || journal.claimRequestId == null) {
            journal = journal.copy(claimRequestId = UUID.randomUUID().toString(), pairingCode = code)
        }
        persist(client, key, journalState, journal)
        val state = client.json.decodeFromJsonElement<MemoReplacementState>(
            request(
                "replacements/$operation/claim",
                "POST",
                memoObject("requestId" to checkNotNull(journal.claimRequestId), "pairingCode" to code),
            ),
        )
        applyReplacement(display, journalState, replacement, state)
    }
}
