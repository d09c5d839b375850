/*
 * Runs the tablet side of replacing a memo display. A preparation screen polls the pairing, stages
 * and verifies a replacement snapshot, and reports readiness to the server. Once the server
 * reports the replacement as committed, it hands the staging to an install callback.
 * memoInstallCommittedReplacement then binds and seeds the new connection, re-checking the binding
 * between steps, and memoReplacementAckMatches decides whether a confirmed sync acknowledges the
 * pending replacement. The preparation loop and its Compose layout share the progress, issue and
 * ready state.
 */
package app.lorsaza.memo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallador.core.ApiException
import com.jallador.core.sha256
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import kotlin.math.max
import kotlin.text.Charsets

/**
 * Returns true only when both a pending ack and a confirmed sync exist and the pending record
 * names this connection's display and the SHA-256 of its UTF-8 token. The sync must also use
 * protocol 2 for the same display. An empty memo list passes, because all is true on an empty
 * collection.
 */
internal fun memoReplacementAckMatches(
    pending: MemoReplacementPendingAck?,
    connection: MemoConnection,
    confirmed: MemoSync?,
    available: Set<String>
): Boolean {
    if (
        pending == null ||
        confirmed == null ||
        pending.displayId != connection.display.id ||
        pending.credentialHash != sha256(connection.token.toByteArray(Charsets.UTF_8)) ||
        confirmed.protocol != 2 ||
        confirmed.displayId != pending.displayId
    ) return false
    // Each memo must belong to the pending display, and any image hash it carries must already be
    // in available; memos without an image always pass this part.
    return confirmed.memos.all { memo ->
        memo.displayId == pending.displayId &&
            (memo.imageHash == null || memo.imageHash in available)
    }
}

@Composable
fun MemoDisplayReplacementAwaitingAck(
    pending: MemoReplacementPendingAck,
    online: Boolean?,
    retry: () -> Unit,
    wifi: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MemoTabletBrand()
        Text(
            tr("Getting your screen ready", "正在准备你的屏幕"),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Text(pending.roomName, style = MaterialTheme.typography.titleLarge)
        // A null online counts as online, so the reconnect text appears only when online is
        // explicitly false.
        Text(
            if (online != false) tr("Syncing Memos and room settings…", "正在同步 Memo 和房间设置…")
            else tr("Reconnect to Wi-Fi to continue.", "请重新连接 Wi-Fi 以继续。"),
            textAlign = TextAlign.Center
        )
        if (online != false) {
            CircularProgressIndicator()
        }
        Button(retry) { Text(tr("Try again", "重试")) }
        TextButton(wifi) { Text(tr("Wi-Fi settings", "Wi-Fi 设置")) }
    }
}

/**
 * Throws IllegalStateException from check when a precondition fails, so finish runs only if the
 * binding matched incoming after bind and still matched after seed.
 */
internal suspend fun memoInstallCommittedReplacement(
    incoming: MemoConnection,
    expectedRoom: String?,
    current: () -> MemoConnection?,
    bind: () -> Unit,
    seed: suspend () -> Unit,
    finish: suspend () -> Unit
) {
    // A null expectedRoom skips the room comparison; a blank token always fails.
    check(
        incoming.token.isNotBlank() &&
            (expectedRoom == null || expectedRoom == incoming.display.id)
    )
    // A binding that already exists must match incoming, which lets an interrupted install resume
    // without calling bind again.
    check(current() == null || memoInstallCommittedReplacementMatches(incoming, current())) {
        "A different display binding cannot resume this replacement"
    }
    if (current() == null) bind()
    check(memoInstallCommittedReplacementMatches(incoming, current()))
    seed()
    check(memoInstallCommittedReplacementMatches(incoming, current())) {
        "Display binding changed while installing replacement"
    }
    finish()
}

/**
 * When current is null, the safe call yields null, which never equals the non-blank incoming
 * token, so the && short-circuits before current.display is read.
 */
private fun memoInstallCommittedReplacementMatches(
    incoming: MemoConnection,
    current: MemoConnection?
): Boolean =
    current?.token == incoming.token && current.display.id == incoming.display.id

/**
 * Doubles the factor until the longer side is at most 2048 times it. For 5000 by 3000: 5000 > 2048
 * gives 2, 5000 > 4096 gives 4, and 5000 ≤ 8192 stops at 4. Non-positive sizes throw
 * IllegalArgumentException.
 */
internal fun memoReplacementDecodeSampleSize(width: Int, height: Int): Int {
    require(width > 0 && height > 0)
    var sample = 1
    while (max(width, height) > 2048L * sample) sample *= 2
    return sample
}

/**
 * Status 410 is terminal whatever the code; 401 and 409 are terminal only with the exact codes
 * device_revoked and binding_conflict.
 */
internal fun memoReplacementTerminalFailure(status: Int, code: String): Boolean =
    status == 410 || (status == 401 && code == "device_revoked") ||
        (status == 409 && code == "binding_conflict")

@Composable
fun MemoDisplayReplacementPreparation(
    initial: MemoPhysicalPreparation,
    client: MemoClient,
    context: Context,
    online: Boolean,
    persist: (MemoPhysicalPreparation) -> Unit,
    install: suspend (MemoPhysicalReplacementStatus, MemoReplacementStaging) -> Unit,
    cancelled: () -> Unit,
    wifi: () -> Unit
) {
    // Keyed by replacementId, so a new replacement resets session and staging, while the counters
    // and flags below keep their values.
    var session by remember(initial.replacementId) { mutableStateOf(initial) }
    val staging = remember(initial.replacementId) { MemoReplacementStaging(context, client, initial.replacementId) }
    var media by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var issue by remember { mutableStateOf<String?>(null) }
    var ready by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // Any change to online, attempt or cancelRequested cancels the running loop and starts a fresh
    // one.
    LaunchedEffect(initial.replacementId, online, attempt, session.cancelRequested) {
        if (!online) return@LaunchedEffect
        // Null here means nothing usable is staged yet, which forces preparation on the first
        // poll.
        var snapshot = withContext(Dispatchers.IO) { readStaged(staging) }
        // Poll the pairing until the replacement is committed, cancelled or fails.
        while (true) {
            // Cancellation is rethrown ahead of the generic handler so a restarted effect stops
            // instead of being treated as a preparation error.
            try {
                // The same pairing path switches between the cancel and status actions,
                // authenticated only by the verifier in the body.
                val response = client.response(
                    "display/pairings/${session.physical.pairing.id}/${if (session.cancelRequested) "cancel" else "status"}",
                    "POST",
                    memoObject("verifier" to session.physical.verifier),
                    null
                )
                val data = client.json.decodeFromJsonElement<JsonObject>(
                    client.json.parseToJsonElement(String(response, Charsets.UTF_8)).jsonObject.getValue("data")
                )
                // The loop exits here only when a cancel was requested and the server confirms it;
                // otherwise the response is read as a normal status.
                if (session.cancelRequested && data["cancelled"] == JsonPrimitive(true)) {
                    withContext(Dispatchers.IO) { clearStaging(staging) }
                    cancelled(); return@LaunchedEffect
                }
                val status = client.json.decodeFromJsonElement<MemoPhysicalReplacementStatus>(data)
                // A mismatched replacementId throws, lands in the generic handler, shows the
                // storage message and is retried.
                check(status.replacement && status.replacementId == session.replacementId)
                if (status.committed) { install(status, staging); return@LaunchedEffect }
                if (status.state in setOf("cancelled", "expired", "failed")) {
                    withContext(Dispatchers.IO) { clearStaging(staging) }
                    cancelled(); return@LaunchedEffect
                }
                // Preparation reruns when there is no snapshot, the server's revision or settings
                // version is unknown or differs, or ready is false. Because ready starts false,
                // each new loop prepares at least once, even over a matching staged snapshot.
                if (
                    snapshot == null || status.currentRevision == null ||
                    status.currentSettingsVersion == null ||
                    snapshot.snapshotRevision != status.currentRevision ||
                    snapshot.settingsVersion != status.currentSettingsVersion ||
                    !ready
                ) {
                    // Clearing ready first makes the layout show sync progress instead of the
                    // confirm prompt.
                    ready = false
                    val snapshotResponse = client.response(
                        "display/replacements/${session.replacementId}/snapshot",
                        "GET",
                        null,
                        session.preparationToken
                    )
                    val item = client.json.decodeFromJsonElement<MemoReplacementSnapshot>(
                        client.json.parseToJsonElement(String(snapshotResponse, Charsets.UTF_8)).jsonObject.getValue("data")
                    )
                    item.validate(session.replacementId, session.room.id)
                    total = item.requiredMediaHashes.size
                    // The callback feeds the progress bar with the number of items done and the
                    // total size.
                    staging.prepare(item, session.preparationToken) { current, size ->
                        media = current
                        total = size
                    }
                    // Only media with an image hash count, and the verified set must equal the
                    // required set exactly; a missing or extra hash throws.
                    val verified = withContext(Dispatchers.IO) {
                        staging.verifiedMediaHashes(item)
                    }
                    check(verified == item.requiredMediaHashes.toSet())
                    // Each ready report gets a fresh requestId, and the hashes are sorted so their
                    // order is deterministic.
                    val readyResponse = client.response(
                        "display/replacements/${session.replacementId}/ready",
                        "POST",
                        buildJsonObject {
                            put("requestId", UUID.randomUUID().toString())
                            put("readinessVersion", item.readinessVersion)
                            put("snapshotRevision", item.snapshotRevision)
                            put("settingsVersion", item.settingsVersion)
                            put("manifestHash", item.manifestHash)
                            putJsonArray("verifiedMediaHashes") {
                                verified.sorted().forEach { add(it) }
                            }
                        },
                        session.preparationToken
                    )
                    // The decoded object is discarded; this only throws if the response lacks a
                    // data object.
                    client.json.decodeFromJsonElement<JsonObject>(
                        client.json.parseToJsonElement(String(readyResponse, Charsets.UTF_8)).jsonObject.getValue("data")
                    )
                    // Storing the snapshot lets later polls skip preparation while the server's
                    // revision and settings version stay the same.
                    ready = true; snapshot = item
                }
                issue = null
            } catch (error: CancellationException) { throw error }
            catch (error: ApiException) {
                // Terminal failures discard the staging and leave the screen through cancelled.
                if (memoReplacementTerminalFailure(error.status, error.code)) {
                    withContext(Dispatchers.IO) { clearStaging(staging) }
                    cancelled(); return@LaunchedEffect
                }
                // A stale readiness error retries silently; clearing ready forces a full
                // re-prepare on the next poll.
                issue = if (error.code == "replacement_readiness_stale") null
                else tr("Connection interrupted. Retrying…", "连接中断，正在重试…")
                ready = false
            } catch (_: Exception) {
                issue = tr(
                    "Couldn’t prepare this screen. Check the connection and available storage.",
                    "无法准备此屏幕，请检查网络和可用存储空间。"
                )
                ready = false
            }
            // Every pass waits 2.5 seconds, including after errors, so failures retry at the same
            // pace as polling.
            delay(2500)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MemoTabletBrand()
        Text(
            tr("Getting your screen ready", "正在准备你的屏幕"),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Text(session.room.name, style = MaterialTheme.typography.titleLarge)
        Text(session.room.timeZone, color = SecondaryInk)
        Text(
            when {
                session.cancelRequested -> tr("Cancelling replacement…", "正在取消更换…")
                !online -> tr("Reconnect to Wi-Fi to continue.", "请重新连接 Wi-Fi 以继续。")
                ready -> tr("Ready. Confirm replacement on your phone.", "已准备就绪，请在手机上确认更换。")
                else -> tr("Syncing Memos and room settings…", "正在同步 Memo 和房间设置…")
            },
            textAlign = TextAlign.Center
        )
        // The bar shows only while preparing with a known total; total > 0 also avoids dividing by
        // zero.
        if (!ready && online && total > 0) {
            LinearProgressIndicator(
                progress = { media / total.toFloat() },
                Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
            )
        }
        issue?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        if (!online) {
            Button(wifi) {
                Text(tr("Wi-Fi settings", "Wi-Fi 设置"))
            }
        }
        if (issue != null && online) {
            // Incrementing attempt restarts the effect immediately instead of waiting for the next
            // poll.
            Button({ attempt++ }) { Text(tr("Try again", "重试")) }
        }
        TextButton(
            {
                // The cancel flag is persisted, and the state change restarts the effect, which
                // then posts to the cancel action.
                session = session.copy(cancelRequested = true)
                persist(session)
            },
            enabled = !session.cancelRequested
        ) { Text(tr("Cancel replacement", "取消更换")) }
    }
}
