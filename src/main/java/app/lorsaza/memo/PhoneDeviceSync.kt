/*
 * Sends one display's settings change (time zone, mute, phone time zone) to the server and merges
 * the returned display into the shared device list. The request runs inside phoneAppAuthorized,
 * which receives the whole set of screen states and the request as a lambda; the lambda's result
 * becomes the payload. A version conflict triggers phoneAppRefresh over the same states before the
 * failure is rethrown, so the board is reloaded but the list is never patched on that path. On
 * success the list entry is swapped only when it is not newer than the reply, and a time zone
 * change also closes the time zone picker and shows a notice.
 */
package app.lorsaza.memo

import com.jallador.core.ApiException

/**
 * The caller must supply its live Compose states; the function writes to them directly and returns
 * nothing. zone, muted and phoneTimeZone are passed to updatedDevice exactly as given, and only a
 * non-null zone triggers the time zone notice.
 */
internal suspend fun phoneDeviceSync(
    zone: String?,
    homeNotice: PhoneNoticeState,
    client: MemoClient,
    room: MemoDisplay,
    muted: Boolean?,
    phoneTimeZone: String?,
    session: androidx.compose.runtime.MutableState<MemoSession?>,
    scope: kotlinx.coroutines.CoroutineScope,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    activity: MainActivity,
    accountGeneration: androidx.compose.runtime.MutableLongState,
    devices: androidx.compose.runtime.MutableState<List<MemoDisplay>>,
    devicesLoaded: androidx.compose.runtime.MutableState<Boolean>,
    deviceLoadFailed: androidx.compose.runtime.MutableState<Boolean>,
    notes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    reminderNotes: androidx.compose.runtime.MutableState<List<MemoNote>>,
    headGroups: androidx.compose.runtime.MutableState<List<String>>,
    nextMemoCursor: androidx.compose.runtime.MutableState<String?>,
    loadedOlderMemos: androidx.compose.runtime.MutableState<Boolean>,
    firstMemoPageLoaded: androidx.compose.runtime.MutableState<Boolean>,
    memoPageError: androidx.compose.runtime.MutableState<String?>,
    loadingMoreMemos: androidx.compose.runtime.MutableState<Boolean>,
    claim: androidx.compose.runtime.MutableState<MemoClaim?>,
    paired: androidx.compose.runtime.MutableState<MemoDisplay?>,
    guideStep: androidx.compose.runtime.MutableIntState,
    roomEditor: androidx.compose.runtime.MutableState<MemoDisplay?>,
    timeZoneRoomId: androidx.compose.runtime.MutableState<String?>,
    invitingRoom: androidx.compose.runtime.MutableState<MemoDisplay?>,
    remove: androidx.compose.runtime.MutableState<MemoNote?>,
    archive: androidx.compose.runtime.MutableState<MemoNote?>,
    archiveAttempt: androidx.compose.runtime.MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: androidx.compose.runtime.MutableState<String?>,
    withdrawalRevisions: androidx.compose.runtime.MutableState<Map<String, Int>>,
    chooseMemoTargets: androidx.compose.runtime.MutableState<Boolean>,
    pairDialog: androidx.compose.runtime.MutableState<Boolean>,
    pairingRestore: androidx.compose.runtime.MutableState<MemoDisplay?>,
    editorSession: androidx.compose.runtime.MutableState<MemoEditorSession?>,
    detailsId: androidx.compose.runtime.MutableState<String?>,
    photoViewer: androidx.compose.runtime.MutableState<Boolean>,
    profile: androidx.compose.runtime.MutableState<PhoneProfile?>,
    profilePhoto: androidx.compose.runtime.MutableState<ByteArray?>,
    nameEditor: androidx.compose.runtime.MutableState<Boolean>,
    boardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter>,
    pendingBoardFilter: androidx.compose.runtime.MutableState<MemoBoardFilter?>,
    page: androidx.compose.runtime.MutableIntState,
    providerGeneration: androidx.compose.runtime.MutableLongState,
    providerPending: androidx.compose.runtime.MutableState<Boolean>,
    commercialInitial: androidx.compose.runtime.MutableState<MemoCommercialResult?>,
    checkingCachedSession: androidx.compose.runtime.MutableState<Boolean>,
    sessionCheckFailed: androidx.compose.runtime.MutableState<Boolean>,
    providerConfigLoaded: androidx.compose.runtime.MutableState<Boolean>,
    providerConfigFailed: androidx.compose.runtime.MutableState<Boolean>,
    securityAction: androidx.compose.runtime.MutableState<MemoSecurityAction?>,
    draftName: androidx.compose.runtime.MutableState<String>,
    firstScreenOwner: androidx.compose.runtime.MutableState<String?>,
    aboutOpen: androidx.compose.runtime.MutableState<Boolean>,
    helpOpen: androidx.compose.runtime.MutableState<Boolean>,
    feedbackOpen: androidx.compose.runtime.MutableState<Boolean>,
    followOpen: androidx.compose.runtime.MutableState<Boolean>,
    accountDeletionOpen: androidx.compose.runtime.MutableState<Boolean>,
    signOutConfirm: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    boardRequests: kotlinx.coroutines.sync.Mutex,
    withdrawalKey: String,
    prefs: android.content.SharedPreferences,
    pairInput: androidx.compose.runtime.MutableState<String>,
    notifications: androidx.compose.runtime.MutableState<Boolean>,
    soundReminders: androidx.compose.runtime.MutableState<Boolean>,
    boardRevision: androidx.compose.runtime.MutableLongState,
    providers: androidx.compose.runtime.MutableState<MemoProviders>,
) {
    // payload is the display object returned by updatedDevice; its id, settingsVersion and name
    // drive the merge and the notice below.
    val payload = try {
        // The state list handed over here must stay in step with phoneAppAuthorized's parameter
        // order, since every argument is positional.
        authorized(client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error) { client.updatedDevice(room, zone, muted, phoneTimeZone, it) }
        } catch (failure: ApiException) {
                // A stale settings version reloads the board before the failure is passed on.
                if (failure.code != "version_conflict") throw failure
                // Any other ApiException code, and any non-ApiException failure, skips this
                // refresh and reaches the caller unchanged. If phoneAppRefresh itself throws, that
                // exception replaces the original failure.
                phoneAppRefresh(boardRequests, session, accountGeneration, client, activity, deviceLoadFailed, pendingBoardFilter, memoPageError, devicesLoaded, devices, withdrawalRevisions, withdrawalKey, prefs, claim, pairingRestore, paired, pairInput, error, pairDialog, notes, detailsId, reminderNotes, notifications, soundReminders, editorSession, photoViewer, chooseMemoTargets, boardFilter, boardRevision, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope, homeNotice, withdrawalStatus, accountNotice, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, profile, profilePhoto, nameEditor, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm)
                // Rethrowing keeps the caller's failure handling in charge. Execution never
                // reaches the merge, so the list shows whatever phoneAppRefresh loaded.
                throw failure
            }
        // The list is rebuilt with the same length and order. Every entry whose id matches is a
        // candidate, so duplicates are all replaced, and no match leaves the list as it was.
        phoneAppSetDevices(
            devices,
            phoneAppDevices(devices).map { current ->
                if (current.id == payload.id && (current.settingsVersion ?: 0) <= (payload.settingsVersion ?: 0)) {
                    // A missing settingsVersion counts as 0 on either side. For example, an entry
                    // at 3 with a reply at 4 takes the reply, and equal versions (4 and 4) also
                    // take it. An entry already at 5 against a reply at 4 is kept, so a slower
                    // reply cannot overwrite a newer refresh.
                    payload
                } else {
                    // Entries for other displays, and same-id entries newer than the reply, stay
                    // as they are.
                    current
                }
            },
        )
        // Only time zone changes reach this branch. Mute-only or phone-zone-only updates finish
        // silently after the merge.
        if (zone != null) {
            // Clearing the selected room id closes the time zone selection for that room, and this
            // happens only after a successful update.
            phoneAppSetTimeZoneRoomId(timeZoneRoomId, null)
            // The message uses the name from the server reply rather than from room. tr is given
            // the English and Chinese text, and %s is filled with payload.name.
            homeNotice.show(String.format(tr("Time zone updated for %s.", "已更新 %s 的时区。"), payload.name))
        }
}
