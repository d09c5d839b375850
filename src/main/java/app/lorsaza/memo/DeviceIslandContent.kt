/*
 * Renders one display's card inside a phone-side column. The card shows the display's name, the
 * schedule's date range and time zone, the phone delivery status, the last acknowledgement and the
 * group actions. The class is itself a composable function over ColumnScope. A caller builds it
 * with the display, its schedule, the delivery note, the detail note and the sibling deliveries,
 * then invokes it where a column body is expected. Those plain inputs decide what is drawn, and
 * the shared state holders are read only for the busy and provider flags or passed on. Button
 * clicks write into those shared holders, which is how this card affects the rest of the screen.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Holds five plain values that describe what to draw, plus a long list of mutable state holders
 * shared with the rest of the app. Only busy, providers, withdrawTargetId and remove are touched
 * here directly. devices, editorSession, photoViewer and error are passed unchanged to
 * startEditor, and the other holders are not used here. A holder added to that call must also be
 * added here and at every place this class is constructed.
 */
internal class DeviceIslandContent(
    private val device: MemoDisplay,
    private val schedule: MemoSchedule,
    private val delivery: MemoNote,
    private val detail: MemoNote,
    private val deliveries: List<MemoNote>,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val activity: MainActivity,
    private val guideStep: MutableIntState,
    private val timeZoneRoomId: MutableState<String?>,
    private val homeNotice: PhoneNoticeState,
    private val withdrawalStatus: PhoneNoticeState,
    private val pairDialog: MutableState<Boolean>,
    private val page: MutableIntState,
    private val providerPending: MutableState<Boolean>,
    private val accountNotice: PhoneNoticeState,
    private val draftName: MutableState<String>,
    private val firstScreenOwner: MutableState<String?>,
    private val pairInput: MutableState<String>,
    private val providers: MutableState<MemoProviders>,
    private val devices: MutableState<List<MemoDisplay>>,
    private val session: MutableState<MemoSession?>,
    private val busy: MutableState<Boolean>,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val photoViewer: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val accountGeneration: MutableLongState,
    private val devicesLoaded: MutableState<Boolean>,
    private val deviceLoadFailed: MutableState<Boolean>,
    private val notes: MutableState<List<MemoNote>>,
    private val reminderNotes: MutableState<List<MemoNote>>,
    private val headGroups: MutableState<List<String>>,
    private val nextMemoCursor: MutableState<String?>,
    private val loadedOlderMemos: MutableState<Boolean>,
    private val firstMemoPageLoaded: MutableState<Boolean>,
    private val memoPageError: MutableState<String?>,
    private val loadingMoreMemos: MutableState<Boolean>,
    private val claim: MutableState<MemoClaim?>,
    private val paired: MutableState<MemoDisplay?>,
    private val roomEditor: MutableState<MemoDisplay?>,
    private val invitingRoom: MutableState<MemoDisplay?>,
    private val remove: MutableState<MemoNote?>,
    private val archive: MutableState<MemoNote?>,
    private val archiveAttempt: MutableState<MemoArchiveAttempt?>,
    private val withdrawTargetId: MutableState<String?>,
    private val withdrawalRevisions: MutableState<Map<String, Int>>,
    private val chooseMemoTargets: MutableState<Boolean>,
    private val pairingRestore: MutableState<MemoDisplay?>,
    private val detailsId: MutableState<String?>,
    private val profile: MutableState<PhoneProfile?>,
    private val profilePhoto: MutableState<ByteArray?>,
    private val nameEditor: MutableState<Boolean>,
    private val boardFilter: MutableState<MemoBoardFilter>,
    private val pendingBoardFilter: MutableState<MemoBoardFilter?>,
    private val providerGeneration: MutableLongState,
    private val commercialInitial: MutableState<MemoCommercialResult?>,
    private val checkingCachedSession: MutableState<Boolean>,
    private val sessionCheckFailed: MutableState<Boolean>,
    private val providerConfigLoaded: MutableState<Boolean>,
    private val providerConfigFailed: MutableState<Boolean>,
    private val securityAction: MutableState<MemoSecurityAction?>,
    private val aboutOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val feedbackOpen: MutableState<Boolean>,
    private val followOpen: MutableState<Boolean>,
    private val accountDeletionOpen: MutableState<Boolean>,
    private val signOutConfirm: MutableState<Boolean>
) : @Composable ((ColumnScope) -> Unit) {
    // Draws all rows in order into the receiving column. Nothing is remembered between
    // recompositions, so every value is read fresh from the constructor inputs and state holders
    // each time.
    @Composable
    override fun invoke(
        phoneIsland: ColumnScope
        ) {
            // The display name serves as the card title.
            Text(
                device.name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Both ends go through memoDateLabel with the same allDay flag, so an all-day schedule
            // formats both ends the same way, joined by an en dash.
            Text(
                "${memoDateLabel(schedule.startLocal, schedule.allDay)} – ${memoDateLabel(schedule.endLocal, schedule.allDay)}",
                color = SecondaryInk
            )
            // The schedule's own time zone wins; the display's is the fallback
            Text(schedule.timeZone.ifEmpty { device.timeZone }, color = SecondaryInk)
            // The status is recomputed from delivery.phoneDeliveryState() at each use. The
            // indicator is enabled only for ON, while SCHEDULED, OFF and WAITING all show it
            // disabled and differ only in label. The "Got it" suffix is added only for ON or OFF
            // when hasGotIt() is true, so a confirmed SCHEDULED delivery shows just "Scheduled".
            // Every label comes from tr with an English and a Chinese string.
            PhoneStatus(
                    online = delivery.phoneDeliveryState() == MemoPhoneDeliveryState.ON,
                    label = "${when (delivery.phoneDeliveryState()) {
                        MemoPhoneDeliveryState.ON -> tr("On", "已开启")
                        MemoPhoneDeliveryState.SCHEDULED -> tr("Scheduled", "已排程")
                        MemoPhoneDeliveryState.OFF -> tr("Off", "已关闭")
                        MemoPhoneDeliveryState.WAITING -> tr("Waiting for delivery", "等待送达")
                    }}${if (delivery.phoneDeliveryState() in listOf(MemoPhoneDeliveryState.ON, MemoPhoneDeliveryState.OFF) && delivery.hasGotIt()) " - ${tr("Got it", "已确认收到")}" else ""}"
                )
                // acknowledgedFor is read as epoch milliseconds and shown only when
                // askConfirmation is set, because takeIf turns it into null otherwise. It is
                // converted in the same zone the time-zone row shows: the schedule's zone first,
                // then the display's. ZoneId.of throws if the resolved id is not a valid zone id.
                // The resulting LocalDateTime is passed to memoDateLabel as its ISO-8601 toString
                // text.
                delivery.acknowledgedFor?.takeIf { delivery.askConfirmation }?.let { acknowledgedAt ->
                    val acknowledged = Instant.ofEpochMilli(acknowledgedAt)
                        .atZone(ZoneId.of(schedule.timeZone.ifEmpty { device.timeZone }))
                        .toLocalDateTime()
                    // Text returns Unit, not null, so once this row is drawn the elvis branch
                    // below is skipped.
                    Text(
                        "${tr("Last Memo marked ‘Got it’", "上次确认的 Memo")} · ${memoDateLabel(acknowledged.toString(), schedule.allDay)}",
                        color = SecondaryInk
                    )
                } ?: if (delivery.askConfirmation && delivery.phoneDeliveryState() == MemoPhoneDeliveryState.ON) {
                    // This is reached only when no acknowledgement row was drawn. The waiting text
                    // appears only when confirmation is asked and the delivery is ON. For example,
                    // askConfirmation true with no acknowledgedFor and state SCHEDULED draws
                    // nothing, and askConfirmation false draws nothing in any state.
                    Text(tr("Waiting for ‘Got it’", "等待对方确认收到"), color = SecondaryInk)
                } else Unit
                // Group actions require the detail note to belong to a group and the list to hold
                // at least two deliveries, so a single delivery never shows them. Editors
                // additionally need providers.value.commercialOperations, while any other role
                // needs nothing more. Example: role "editor" with two deliveries and
                // commercialOperations false gives no buttons; the same case with another role
                // gives only the withdraw button.
                if (detail.groupId != null && deliveries.size > 1 && (device.role != "editor" || providers.value.commercialOperations)) {
                            // Within the outer check, an editor who reaches this line always has
                            // commercialOperations, so this test alone decides who gets the edit
                            // button.
                            if (device.role == "editor") {
                                // The button is disabled while busy is true, like the withdraw
                                // button, so neither action starts while another operation holds
                                // the flag. The click opens the delivery note with its group in
                                // the editor (startEditor).
                                TextButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        startEditor(devices, editorSession, photoViewer, error, device, delivery, deliveries)
                                    }
                                ) {
                                    // The label speaks of all Memos on this display, in line with
                                    // the group check above requiring more than one delivery.
                                    Text(tr("Edit all Memos on this display", "编辑该显示屏上的所有 Memo"))
                                }
                            }
                            // The click only records intent: it stores the display id in
                            // withdrawTargetId and the delivery note in remove. Nothing here calls
                            // the client; acting on those holders is left to the code that reads
                            // them. Both writes happen in one handler, so the next recomposition
                            // sees them together. Editors see this button too, below the edit
                            // button.
                            TextButton(
                                enabled = !busy.value,
                                onClick = {
                                    withdrawTargetId.value = device.id
                                    remove.value = delivery
                                }
                            ) {
                                // The withdraw label is localized through tr, like the others.
                                Text(tr("Withdraw all Memos on this display", "撤回该显示屏上的所有 Memo"))
                            }
                }
    }
}
