/*
 * Shows the notice that appears when a Memo being edited was changed on another phone, with
 * buttons that each hand the whole screen's state to recoverConflict. ConflictNoticeColumn is
 * built from references to the caller's state holders and services and keeps no state of its own.
 * invoke reads busy and the draft to decide which buttons to draw and whether they are enabled.
 * Every button makes the same long positional call and differs only in its trailing flags, so the
 * argument order here must stay in step with recoverConflict's parameter list.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is a state holder or service owned elsewhere and captured by reference. Writes
 * that recoverConflict makes through these MutableState objects are seen by every composable that
 * reads the same holders, and those composables recompose. The class adds nothing of its own, so
 * it can be rebuilt freely as long as it receives the same holders. Passing a fresh MutableState
 * in place of the shared one would hide those writes from the rest of the screen.
 */
internal class ConflictNoticeColumn(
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
    private val draft: Editor,
    private val accountGeneration: MutableLongState,
    private val editorSession: MutableState<MemoEditorSession?>,
    private val session: MutableState<MemoSession?>,
    private val devicesLoaded: MutableState<Boolean>,
    private val devices: MutableState<List<MemoDisplay>>,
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
    private val photoViewer: MutableState<Boolean>,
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
    private val signOutConfirm: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    // Draws a headline, an explanation and two or three buttons. A ColumnScope can only be
    // obtained inside a Column's content lambda, so this is called from within the caller's
    // column, which stacks the items vertically. All reads of busy and draft happen during
    // composition, so the output reflects their values at the latest recomposition.
    @Composable
    fun invoke(
        container: ColumnScope,
    ) {
        // The headline uses Ink and the explanation below uses SecondaryInk, which sets the two
        // lines apart. Each string is passed to tr as an English and a Chinese version.
        Text(
            tr("This Memo changed on another phone.", "这条 Memo 已在另一部手机上更新。"),
            color = Ink,
        )
        // The wording matches the two buttons that are always shown. "Save a copy" passes
        // preserveDraft = true, and "Reload" passes preserveDraft = false. Apart from that flag,
        // the argument lists of the two calls are identical.
        Text(
            tr(
                "Reloading replaces your local edits. You can keep them by saving a new Memo.",
                "重新加载会替换本地修改。你也可以另存为一条新的 Memo。",
            ),
            color = SecondaryInk,
        )
        // enabled is read from busy.value, so while busy is true every button here is greyed out.
        // A disabled TextButton never fires onClick, so repeated taps cannot start a second
        // recovery while one is already underway. Because busy is a MutableState read during
        // composition, a change to it recomposes this column and the buttons become enabled again.
        // The lambda passes the captured holders themselves rather than their current values, so
        // recoverConflict works with live state.
        TextButton(
            onClick = {
                recoverConflict(
                    accountGeneration,
                    editorSession,
                    session,
                    devicesLoaded,
                    devices,
                    client,
                    scope,
                    homeNotice,
                    withdrawalStatus,
                    accountNotice,
                    activity,
                    deviceLoadFailed,
                    notes,
                    reminderNotes,
                    headGroups,
                    nextMemoCursor,
                    loadedOlderMemos,
                    firstMemoPageLoaded,
                    memoPageError,
                    loadingMoreMemos,
                    claim,
                    paired,
                    guideStep,
                    roomEditor,
                    timeZoneRoomId,
                    invitingRoom,
                    remove,
                    archive,
                    archiveAttempt,
                    withdrawTargetId,
                    withdrawalRevisions,
                    chooseMemoTargets,
                    pairDialog,
                    pairingRestore,
                    detailsId,
                    photoViewer,
                    profile,
                    profilePhoto,
                    nameEditor,
                    boardFilter,
                    pendingBoardFilter,
                    page,
                    providerGeneration,
                    providerPending,
                    commercialInitial,
                    checkingCachedSession,
                    sessionCheckFailed,
                    providerConfigLoaded,
                    providerConfigFailed,
                    securityAction,
                    draftName,
                    firstScreenOwner,
                    aboutOpen,
                    helpOpen,
                    feedbackOpen,
                    followOpen,
                    accountDeletionOpen,
                    signOutConfirm,
                    error,
                    busy,
                    preserveDraft = true,
                )
            },
            enabled = !busy.value,
        ) { Text(tr("Save a copy", "另存副本")) }
        // Makes the same call as "Save a copy", with preserveDraft = false. The positional
        // arguments must keep exactly the same order as in the other two calls. Otherwise values
        // of the same type, such as two MutableState<Boolean> holders, could be swapped without
        // any compile error. The only difference between these two buttons is this one flag.
        TextButton(
            onClick = {
                recoverConflict(
                    accountGeneration,
                    editorSession,
                    session,
                    devicesLoaded,
                    devices,
                    client,
                    scope,
                    homeNotice,
                    withdrawalStatus,
                    accountNotice,
                    activity,
                    deviceLoadFailed,
                    notes,
                    reminderNotes,
                    headGroups,
                    nextMemoCursor,
                    loadedOlderMemos,
                    firstMemoPageLoaded,
                    memoPageError,
                    loadingMoreMemos,
                    claim,
                    paired,
                    guideStep,
                    roomEditor,
                    timeZoneRoomId,
                    invitingRoom,
                    remove,
                    archive,
                    archiveAttempt,
                    withdrawTargetId,
                    withdrawalRevisions,
                    chooseMemoTargets,
                    pairDialog,
                    pairingRestore,
                    detailsId,
                    photoViewer,
                    profile,
                    profilePhoto,
                    nameEditor,
                    boardFilter,
                    pendingBoardFilter,
                    page,
                    providerGeneration,
                    providerPending,
                    commercialInitial,
                    checkingCachedSession,
                    sessionCheckFailed,
                    providerConfigLoaded,
                    providerConfigFailed,
                    securityAction,
                    draftName,
                    firstScreenOwner,
                    aboutOpen,
                    helpOpen,
                    feedbackOpen,
                    followOpen,
                    accountDeletionOpen,
                    signOutConfirm,
                    error,
                    busy,
                    preserveDraft = false,
                )
            },
            enabled = !busy.value,
        ) { Text(tr("Reload", "重新加载")) }
        // The third button is shown only when the draft's type is exactly the string "mixed" and
        // its text contains at least one non-whitespace character. For example, a "mixed" draft
        // whose text is "  " shows only the first two buttons. A draft of any other type with
        // non-blank text also shows only two.
        if (draft.type == "mixed" && draft.text.isNotBlank()) {
            // Like Reload, this call passes preserveDraft = false. It adds one more positional
            // false for the parameter that follows preserveDraft in recoverConflict. The two
            // earlier calls compile without that argument, so the parameter must have a default
            // value. This is the only call that overrides it. It is disabled by the same busy
            // check as the other buttons.
            TextButton(
                onClick = {
                    recoverConflict(
                        accountGeneration,
                        editorSession,
                        session,
                        devicesLoaded,
                        devices,
                        client,
                        scope,
                        homeNotice,
                        withdrawalStatus,
                        accountNotice,
                        activity,
                        deviceLoadFailed,
                        notes,
                        reminderNotes,
                        headGroups,
                        nextMemoCursor,
                        loadedOlderMemos,
                        firstMemoPageLoaded,
                        memoPageError,
                        loadingMoreMemos,
                        claim,
                        paired,
                        guideStep,
                        roomEditor,
                        timeZoneRoomId,
                        invitingRoom,
                        remove,
                        archive,
                        archiveAttempt,
                        withdrawTargetId,
                        withdrawalRevisions,
                        chooseMemoTargets,
                        pairDialog,
                        pairingRestore,
                        detailsId,
                        photoViewer,
                        profile,
                        profilePhoto,
                        nameEditor,
                        boardFilter,
                        pendingBoardFilter,
                        page,
                        providerGeneration,
                        providerPending,
                        commercialInitial,
                        checkingCachedSession,
                        sessionCheckFailed,
                        providerConfigLoaded,
                        providerConfigFailed,
                        securityAction,
                        draftName,
                        firstScreenOwner,
                        aboutOpen,
                        helpOpen,
                        feedbackOpen,
                        followOpen,
                        accountDeletionOpen,
                        signOutConfirm,
                        error,
                        busy,
                        preserveDraft = false,
                        false,
                    )
                },
                enabled = !busy.value,
            ) { Text(tr("Restore attachment", "重试恢复附件")) }
        }
    }
}
