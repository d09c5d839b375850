/*
 * Draws the body of a room's invitation dialog as one scrollable column capped at 420 dp. The
 * column shows the room name, then either the current invitation (QR image, grouped code, expiry,
 * share button) or a button to create one, then members, open invitations and recent invitation
 * outcomes. All changing data lives in MutableState holders passed in by the caller. The code
 * reads busy to disable each action button and show a spinner. Picking a member or an invitation
 * only writes removing or cancelling, and creating an invitation hands the shared states to act
 * through a RoomInviteRequest.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own: every MutableState is owned by the caller, so writes here, such as
 * removing or cancelling, are seen by whoever else holds the same objects.
 */
private class MemoRoomInviteDialogContent(
    private val room: MemoDisplay,
    private val shareable: Boolean,
    private val invite: MemoRoomInvite?,
    private val expiry: Instant?,
    private val scope: CoroutineScope,
    private val json: Json,
    private val request: suspend (String, String, JsonObject) -> JsonElement,
    private val path: String,
    private val open: List<MemoRoomInviteStatus>,
    private val recent: List<MemoRoomInviteStatus>,
    private val share: (MemoRoomInvite) -> Unit,
    private val busy: MutableState<Boolean>,
    private val requestId: MutableState<String>,
    private val issued: MutableState<MemoRoomInvite?>,
    private val invitations: MutableState<List<MemoRoomInviteStatus>>,
    private val members: MutableState<List<MemoRoomMember>>,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val removing: MutableState<MemoRoomMember?>,
    private val cancelling: MutableState<MemoRoomInviteStatus?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(room.name, style = MaterialTheme.typography.titleLarge)
            Text(
                text = tr(
                    "Invite someone to help write Memos for this room.",
                    "邀请亲友为这个房间一起编辑 Memo。",
                ),
                color = secondaryInk,
            )
            // All three conditions must hold to show the live invitation; an invite that is not
            // shareable or has no expiry drops to the else branch, which says it is no longer open
            // and offers a new one.
            if (shareable && invite != null && expiry != null) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Keyed on invite.qr, so the bitmap is rebuilt only when the QR payload
                    // changes, not on every recomposition.
                    val bitmap = remember(invite.qr) { qrBitmap(invite.qr).asImageBitmap() }
                    Image(
                        bitmap = bitmap,
                        contentDescription = tr("Room invitation QR code", "房间邀请二维码"),
                        modifier = Modifier.size(160.dp),
                    )
                    // Splits the code into groups of four for reading aloud, e.g. "ABCDEFGHIJ"
                    // becomes "ABCD EFGH IJ"; a last group may be shorter.
                    Text(
                        text = invite.code.chunked(4).joinToString(" "),
                        color = brandBlue,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // The %s in the chosen pattern receives the expiry as formatted by
                    // memoInviteTime, so word order can differ between the two patterns.
                    Text(
                        text = String.format(tr("Expires at %s", "%s 到期"), memoInviteTime(expiry)),
                        color = secondaryInk,
                    )
                    Text(
                        text = tr(
                            "On their phone, open Lorsaza Memo and use Add a screen to scan or enter this code.",
                            "请对方打开 Lorsaza Memo，使用添加屏幕扫描或输入此代码。",
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // Disabled while busy is true, so a share cannot start during another request.
                    MemoAction(
                        tr("Share invitation", "分享邀请"),
                        !busy.value,
                    ) { share(invite) }
                }
            } else {
                // Only shown when an invite exists but failed the checks above; with no invite at
                // all the user sees just the create button.
                if (invite != null) {
                    Text(
                        text = tr("This invitation is no longer open.", "此邀请已结束。"),
                        color = secondaryInk,
                    )
                }
                MemoAction(
                    tr("Create invitation", "创建邀请"),
                    !busy.value,
                ) {
                    // requestId.value is read at click time and passed by value, while the
                    // requestId holder itself is also passed, so the request gets both the id as
                    // it was at the click and the live holder.
                    act(
                        scope,
                        busy,
                        error,
                        RoomInviteRequest(
                            json,
                            request,
                            path,
                            requestId.value,
                            issued,
                            requestId,
                            invitations,
                            members,
                            loaded,
                        ),
                    )
                }
            }
            Text(
                text = tr("People with access", "拥有访问权限的成员"),
                style = MaterialTheme.typography.titleMedium,
            )
            // Waiting for loaded keeps "no members" from flashing before the member list has
            // arrived.
            if (loaded.value && members.value.isEmpty()) {
                Text(
                    text = tr("No invited members yet.", "还没有受邀成员。"),
                    color = secondaryInk,
                )
            }
            members.value.forEach { member ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(member.label)
                        // Both grantedAt and the result of memoInviteInstant may be null; in
                        // either case the date line is left out and only the label shows.
                        member.grantedAt?.let(::memoInviteInstant)?.let { granted ->
                            Text(
                                text = granted.atZone(ZoneId.systemDefault()).format(
                                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.forLanguageTag(MemoLanguage.tag)),
                                ),
                                color = secondaryInk,
                            )
                        }
                    }
                    // Only records which member was picked; nothing is removed here, and it is up
                    // to whatever watches removing to act on it.
                    TextButton(
                        onClick = { removing.value = member },
                        modifier = Modifier.semantics {
                            // The visible label does not name the member, so this gives screen
                            // readers the member's name.
                            contentDescription = String.format(
                                tr("Remove access for %s", "撤销 %s 的访问权限"),
                                member.label,
                            )
                        },
                        enabled = !busy.value,
                    ) { removeMemberLabel() }
                }
            }
            // The whole section, heading included, is skipped when there are no open invitations.
            if (open.isNotEmpty()) {
                Text(
                    text = tr("Open invitations", "待接受的邀请"),
                    style = MaterialTheme.typography.titleMedium,
                )
                open.forEach { invitation ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // If expiresAt cannot be read, the text is empty but the row and its
                        // cancel button still appear.
                        val expires = memoInviteInstant(invitation.expiresAt)?.let(::memoInviteTime).orEmpty()
                        Text(
                            text = expires,
                            modifier = Modifier.weight(1f),
                            color = secondaryInk,
                        )
                        // Like removal, this only stores the chosen invitation in cancelling for
                        // other code to handle.
                        TextButton(
                            onClick = { cancelling.value = invitation },
                            enabled = !busy.value,
                        ) { cancelInviteLabel() }
                    }
                }
            }
            if (recent.isNotEmpty()) {
                Text(
                    text = tr("Recent invitations", "最近的邀请"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Each entry shows only its outcome, with no date or code.
                recent.forEach { invitation ->
                    Text(
                        text = when (invitation.state) {
                            "redeemed" -> tr("Accepted", "已接受")
                            "revoked" -> tr("Cancelled", "已取消")
                            else -> tr("Expired", "已过期")
                        },
                        color = secondaryInk,
                    )
                }
            }
            // The spinner sits at the bottom of the column, so on a long list it may be scrolled
            // out of view.
            if (busy.value) CircularProgressIndicator(Modifier.size(22.dp).align(Alignment.CenterHorizontally))
            // A null error shows nothing; otherwise the message appears last, in the theme's error
            // color.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
