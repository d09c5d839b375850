/*
 * Shows a dialog for managing access to one memo room: it creates and shares an invite link, lists
 * current and past invitations and the people with access, and asks for confirmation before an
 * invitation is cancelled or a person is removed. Every server call goes through the local update
 * helper, which runs one operation at a time, holds the loading flag while it runs and turns a
 * failure into error text. Results are kept in remembered MutableState objects, and the helper
 * functions write into them directly. A clock that ticks once a second drives the expiry checks,
 * so links and pending invitations age out without a reload.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Composable
internal fun MemoRoomInviteDialog(
    room: MemoDisplay,
    json: Json,
    close: () -> Unit,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    share: (MemoRoomInvite) -> Unit,
) {
    // Operations started by update run in this scope, so they stop when the dialog leaves
    // composition. Restarting a LaunchedEffect does not stop them.
    val scope = rememberCoroutineScope()
    // Every request helper gets this path, so all calls made by this dialog target the same room
    // id.
    val path = "devices/${room.id}"
    // Kept by remember so the value stays the same across recompositions; the issue helper
    // receives both this value and the state that holds it.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // The only source for showInviteLink and for what Share link passes to share.
    val issued = remember { mutableStateOf<MemoRoomInvite?>(null) }
    val invitations = remember { mutableStateOf(emptyList<MemoRoomInviteStatus>()) }
    val members = remember { mutableStateOf(emptyList<MemoRoomMember>()) }
    val memberBeingRemoved = remember { mutableStateOf<MemoRoomMember?>(null) }
    val invitationBeingCancelled = remember { mutableStateOf<MemoRoomInviteStatus?>(null) }
    // Turns true only after a refresh has written both lists; it picks between the first-load
    // spinner and the link hint.
    val loaded = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The reference time for every expiry check; it is updated by the ticker below.
    val now = remember { mutableStateOf(Instant.now()) }

    // Runs one room operation at a time; failures end up in the error text.
    fun update(operation: suspend () -> Unit) {
        // A second tap while an operation is running is dropped, not queued.
        if (loading.value) return
        loading.value = true
        // Clears any earlier message so a successful retry leaves no old error on screen.
        error.value = null
        scope.launch {
            try {
                operation()
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so closing the dialog mid-request ends the coroutine
                // without showing an error.
                throw error
            } catch (caught: Exception) {
                error.value = caught.message
                    ?: tr("We couldn’t update this room. Try again.", "暂时无法更新此房间，请重试。")
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are always
                // enabled again afterwards.
                loading.value = false
            }
        }
    }

    LaunchedEffect(room.id) {
        // Starts the first load through update. If an operation is already running at that moment,
        // this load is skipped by the loading guard.
        update(memoRoomInviteRefreshOnLoad(json, request, path, invitations, members, loaded))
    }
    LaunchedEffect(room.id) {
        // Moves now forward every 1000 ms. An invite that expires 30 seconds from now therefore
        // leaves the current list about 30 ticks later.
        while (true) {
            delay(1_000L)
            now.value = Instant.now()
        }
    }

    // An invitation is current only if it is pending and its expiry parses to a time after now. An
    // unparseable expiry makes the comparison null, so that invitation counts as not current.
    val currentInvitations = invitations.value.filter {
        it.state == "pending" && memoInviteInstant(it.expiresAt)?.isAfter(now.value) == true
    }
    // Everything that is not current, in list order, capped at three. With five invitations of
    // which one is current, the first three of the other four are shown.
    val historicalInvitations = invitations.value
        .filterNot(currentInvitations::contains)
        .take(3)
    val invite = issued.value
    val inviteExpiry = invite?.expiresAt?.let(::memoInviteInstant)
    // Requires an issued invite whose expiry is still ahead of now. The link is hidden once the
    // server list shows that invite in any state other than pending; if the invite is missing from
    // the list, the link still shows.
    val showInviteLink = invite != null
        && inviteExpiry != null
        && inviteExpiry.isAfter(now.value)
        && invitations.value.none { it.id == invite.inviteId && it.state != "pending" }

    AlertDialog(
        onDismissRequest = {
            if (!loading.value && memberBeingRemoved.value == null && invitationBeingCancelled.value == null) {
                close()
            }
        },
        confirmButton = {
            TextButton(onClick = close, enabled = !loading.value) {
                Text(tr("Done", "完成"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = { update { memoRoomInviteDialogRefresh(json, request, path, invitations, members, loaded) } },
                enabled = !loading.value,
            ) { Text(tr("Refresh", "刷新")) }
        },
        title = { Text(tr("Invite people", "邀请他人")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The spinner appears only while the first load is running; later refreshes keep
                // the content and only disable the buttons.
                if (!loaded.value && loading.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(tr("Checking this room…", "正在检查此房间…"))
                    }
                }

                if (showInviteLink) {
                    // inviteExpiry is non-null whenever showInviteLink is true. The fallback only
                    // covers formatting.
                    val timeText = inviteExpiry?.let(::memoInviteTime)
                    val expiry = if (timeText == null) {
                        tr("This invite expires soon.", "此邀请即将到期。")
                    } else {
                        tr("This invite expires at $timeText.", "此邀请将于 $timeText 到期。")
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            tr(
                                "Anyone with this link can open this room after they sign in.",
                                "任何拥有此链接的人登录后，即可打开此房间。",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            expiry,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else if (loaded.value) {
                    // This hint appears only after a load has finished and when there is no live
                    // link to describe.
                    Text(
                        tr(
                            "Create a new link when someone new needs access.",
                            "需要让新的人加入时，请创建新链接。",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Create and Share are mutually exclusive because both depend on
                    // showInviteLink.
                    if (!showInviteLink) {
                        TextButton(
                            onClick = {
                                // Stored before the refresh, so a failing refresh still leaves
                                // the new link visible. If the create throws, requestId is kept
                                // for the retry.
                                update(memoRoomInviteIssue(json, request, path, requestId.value, issued, requestId, invitations, members, loaded))
                            },
                            enabled = !loading.value,
                        ) { Text(tr("Create invite link", "创建邀请链接")) }
                    }
                    if (showInviteLink) {
                        TextButton(onClick = { share(invite) }, enabled = !loading.value) {
                            Text(tr("Share link", "分享链接"))
                        }
                    }
                    // Each current invitation gets its own button. Tapping it only opens the
                    // confirmation dialog below; the request is sent only after the user confirms.
                    currentInvitations.forEach { status ->
                        TextButton(
                            onClick = { invitationBeingCancelled.value = status },
                            enabled = !loading.value,
                        ) {
                            Text(tr("Cancel invite", "取消邀请"), color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // After a refresh this list holds only members with the editor role, so only
                    // they get a remove button.
                    members.value.forEach { member ->
                        TextButton(
                            onClick = { memberBeingRemoved.value = member },
                            enabled = !loading.value,
                        ) {
                            Text(
                                tr("Remove ${member.label}", "移除 ${member.label}"),
                                color = MaterialTheme.colorScheme.error,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // The section is hidden when there are no members, so no empty heading is shown.
                if (members.value.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            tr("People with access", "拥有访问权限的人"),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        members.value.forEach { member ->
                            Text(
                                tr("• ${member.label}", "• ${member.label}"),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                if (historicalInvitations.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            tr("Invitation history", "邀请记录"),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // A pending invitation lands here once it has expired or has an
                        // unparseable expiry; "pending" has no branch, so it shows the else label.
                        historicalInvitations.forEach { status ->
                            val stateText = when (status.state) {
                                "claimed" -> memoInviteUsedText(status)
                                "expired" -> tr("Expired", "已过期")
                                "canceled" -> tr("Removed", "已取消")
                                "full" -> tr("No longer available", "已满")
                                else -> tr("Unavailable", "不可用")
                            }
                            Text(
                                stateText,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // The message comes from the last failed operation and is cleared when the next
                // one starts.
                error.value?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )

    // The confirmation state is cleared before update is called, so this dialog closes even when
    // update drops the call because another operation is running.
    memberBeingRemoved.value?.let { member ->
        AlertDialog(
            onDismissRequest = { memberBeingRemoved.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        memberBeingRemoved.value = null
                        update(memoRoomInviteRemoveMember(request, path, member, members, json, invitations, loaded))
                    },
                ) { Text(tr("Remove access", "移除访问权限")) }
            },
            dismissButton = {
                TextButton(onClick = { memberBeingRemoved.value = null }) {
                    Text(tr("Cancel", "取消"))
                }
            },
            title = { Text(tr("Remove this person?", "移除此人？")) },
            text = { Text(member.label) },
        )
    }

    invitationBeingCancelled.value?.let { invitation ->
        AlertDialog(
            onDismissRequest = { invitationBeingCancelled.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        invitationBeingCancelled.value = null
                        update {
                            // The action is built and invoked inside update, so its failures show
                            // up in the error text like those of the other operations.
                            InviteDeleteAction(request, path, invitation, invitations, issued, json, members, loaded)()
                        }
                    },
                ) { Text(tr("Cancel invite", "取消邀请")) }
            },
            dismissButton = {
                TextButton(onClick = { invitationBeingCancelled.value = null }) {
                    Text(tr("Keep invite", "保留邀请"))
                }
            },
            title = { Text(tr("Cancel this invitation?", "取消此邀请？")) },
            text = {
                Text(tr(
                    "Anyone opening this link later will get “This invitation is no longer available”. If you need them, create a new invite.",
                    "之后打开此链接的人将收到“此邀请不可用”的提示。如果仍需要他们加入，请创建新的邀请。",
                ))
            },
        )
    }
}

/**
 * The label is the same for every claimed status; none of the fields of status is read.
 */
private fun memoInviteUsedText(status: MemoRoomInviteStatus): String = tr("Used", "已使用")

/**
 * Malformed text gives null instead of an exception, and callers treat null as not current.
 */
private fun memoInviteInstant(expiresAt: String): Instant? =
    runCatching { Instant.parse(expiresAt) }.getOrNull()

/**
 * Formats only the time of day, in the device's time zone, using the locale built from
 * MemoLanguage.tag.
 */
private fun memoInviteTime(instant: Instant): String =
    instant.atZone(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(Locale.forLanguageTag(MemoLanguage.tag)),
    )

/**
 * Reloads invitations and members together. The Refresh button passes this to update, and it
 * writes all three states only after both loads have succeeded.
 */
internal suspend fun memoRoomInviteDialogRefresh(
    json: Json,
    request: suspend (String, String, JsonObject?) -> JsonElement,
    path: String,
    invitations: MutableState<List<MemoRoomInviteStatus>>,
    members: MutableState<List<MemoRoomMember>>,
    loaded: MutableState<Boolean>,
) {
    // Both loads run at the same time. If either one throws, coroutineScope cancels the other and
    // the exception goes up to update, which leaves the previous lists unchanged.
    coroutineScope {
        val invitationsRequest = async { InvitationsLoader(json, request, path)() }
        val membersRequest = async { MembersLoader(json, request, path)() }
        val invitationList = invitationsRequest.await()
        val allMembers = membersRequest.await()
        // Both results are written in the same step, so the screen never mixes new invitations
        // with old members.
        invitations.value = invitationList
        // Members with any role other than editor are dropped, so they are neither listed nor
        // removable.
        members.value = allMembers.filter { it.role == "editor" }
        loaded.value = true
    }
}
