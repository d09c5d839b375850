/*
 * Starts a sign-in with the named provider and carries it as far as the device can go on its own.
 * For "google" the whole exchange runs in-process: a server start call returns a nonce and a
 * challenge, a native ID token is fetched, and a token post either opens a session or hands a
 * result to the UI. Every other provider gets a locally made secret, and the value derived from it
 * starts a server OAuth flow; the provider page is then opened and the attempt is marked pending.
 * A generation read at the start is checked again after each await, so a newer attempt or an
 * existing session ends this one quietly.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jallador.core.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The many state holders pass through unchanged to commercialRequest and completePhoneSignIn. This
 * function itself writes only providerPending, commercialInitial and one vault entry. Failures
 * reach the caller as exceptions, but a superseded attempt returns normally.
 */
internal suspend fun providerSignIn(
    provider: String,
    activity: MainActivity,
    client: MemoClient,
    providerGeneration: MutableLongState,
    providerPending: MutableState<Boolean>,
    providers: MutableState<MemoProviders>,
    prefs: SharedPreferences,
    session: MutableState<MemoSession?>,
    scope: CoroutineScope,
    homeNotice: PhoneNoticeState,
    withdrawalStatus: PhoneNoticeState,
    accountNotice: PhoneNoticeState,
    accountGeneration: MutableLongState,
    devices: MutableState<List<MemoDisplay>>,
    devicesLoaded: MutableState<Boolean>,
    deviceLoadFailed: MutableState<Boolean>,
    notes: MutableState<List<MemoNote>>,
    reminderNotes: MutableState<List<MemoNote>>,
    headGroups: MutableState<List<String>>,
    nextMemoCursor: MutableState<String?>,
    loadedOlderMemos: MutableState<Boolean>,
    firstMemoPageLoaded: MutableState<Boolean>,
    memoPageError: MutableState<String?>,
    loadingMoreMemos: MutableState<Boolean>,
    claim: MutableState<MemoClaim?>,
    paired: MutableState<MemoDisplay?>,
    guideStep: MutableIntState,
    roomEditor: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
    invitingRoom: MutableState<MemoDisplay?>,
    remove: MutableState<MemoNote?>,
    archive: MutableState<MemoNote?>,
    archiveAttempt: MutableState<MemoArchiveAttempt?>,
    withdrawTargetId: MutableState<String?>,
    withdrawalRevisions: MutableState<Map<String, Int>>,
    chooseMemoTargets: MutableState<Boolean>,
    pairDialog: MutableState<Boolean>,
    pairingRestore: MutableState<MemoDisplay?>,
    editorSession: MutableState<MemoEditorSession?>,
    detailsId: MutableState<String?>,
    photoViewer: MutableState<Boolean>,
    profile: MutableState<PhoneProfile?>,
    profilePhoto: MutableState<ByteArray?>,
    nameEditor: MutableState<Boolean>,
    boardFilter: MutableState<MemoBoardFilter>,
    pendingBoardFilter: MutableState<MemoBoardFilter?>,
    page: MutableIntState,
    commercialInitial: MutableState<MemoCommercialResult?>,
    checkingCachedSession: MutableState<Boolean>,
    sessionCheckFailed: MutableState<Boolean>,
    providerConfigLoaded: MutableState<Boolean>,
    providerConfigFailed: MutableState<Boolean>,
    securityAction: MutableState<MemoSecurityAction?>,
    draftName: MutableState<String>,
    firstScreenOwner: MutableState<String?>,
    aboutOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    feedbackOpen: MutableState<Boolean>,
    followOpen: MutableState<Boolean>,
    accountDeletionOpen: MutableState<Boolean>,
    signOutConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
    authFocus: FocusManager,
    authKeyboard: SoftwareKeyboardController?,
) {
    // Called before the generation is read, so this attempt's snapshot already includes any change
    // this call makes to providerGeneration or providerPending.
    stopProviderSignIn(client, providerGeneration, providerPending)
    // This snapshot is compared after every suspension point. If another call changes
    // providerGeneration in the meantime, this attempt stops at the next check.
    val generation = providerGeneration.longValue
    if (provider == "google") {
        // Without a server client ID the native flow cannot ask for a token. It fails before any
        // network call, with code "configuration_required", status 503 and a message localized
        // through tr.
        val serverClientId = providers.value.googleServerClientId
            ?: throw ApiException(
                "configuration_required",
                tr(
                    "This sign-in method is temporarily unavailable.",
                    "\u6b64\u767b\u5f55\u65b9\u5f0f\u6682\u65f6\u4e0d\u53ef\u7528\u3002",
                ),
                503,
            )
        // First round trip. Its "nonce" goes to the native token request, and its "challenge" is
        // sent back in the second call. If either key is missing, getValue throws.
        val start = commercialRequest(client, prefs, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
            "auth/native-start?protocol=3",
            memoObject("provider" to provider),
        )
        // Returns without an error when a newer attempt has started or a session already exists. A
        // stale flow therefore never asks for a token.
        if (generation != providerGeneration.longValue || session.value != null) return
        val token = memoNativeGoogleToken(
            activity,
            serverClientId,
            start.getValue("nonce").jsonPrimitive.content,
        )
        // Checked again because the native prompt waits on the user for any length of time, and
        // another attempt may start meanwhile.
        if (generation != providerGeneration.longValue || session.value != null) return
        val body = memoObject(
            "provider" to provider,
            "token" to token,
            "challenge" to start.getValue("challenge").jsonPrimitive.content,
        )
        // Second round trip. It exchanges the token and the echoed challenge for a result, using
        // the same protocol version as the start call.
        val response = commercialRequest(client, prefs, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
            "auth/id-token?protocol=3",
            body,
        )
        // Third check. A late response from a superseded attempt is dropped before it is decoded
        // or can open a session.
        if (generation != providerGeneration.longValue || session.value != null) return
        val result = client.json.decodeFromJsonElement(MemoCommercialResult.serializer(), response)
        // "session" finishes sign-in with the returned session, which must be non-null or
        // checkNotNull throws. "complete_profile" keeps the result. Any other value throws
        // IllegalStateException through Kotlin's error function.
        when (result.next) {
            "session" -> completePhoneSignIn(
                authFocus,
                authKeyboard,
                session,
                prefs,
                client,
                scope,
                homeNotice,
                withdrawalStatus,
                accountNotice,
                activity,
                accountGeneration,
                devices,
                devicesLoaded,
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
                editorSession,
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
                checkNotNull(result.session),
                false,
            )
            "complete_profile" -> {
                // Storing the whole result in commercialInitial is the only effect of this branch,
                // and no session is created.
                commercialInitial.value = result
            }
            else -> error("Unsupported native OAuth response")
        }
        // Ends the Google path so it never falls through into the browser flow below.
        return
    }

    // The raw secret is never sent. Only the derived challenge goes out, and the secret itself is
    // saved to the vault further down.
    val verifier = memoSecret()
    // This derived value is what the server receives here and what is later passed to the provider
    // page.
    val challenge = memoChallenge(verifier)
    val start = try {
        // Unlike the Google path, this call uses client.response directly and parses the raw UTF-8
        // bytes itself.
        val bytes = client.response(
            "auth/oauth-start",
            "POST",
            memoObject(
                "provider" to provider,
                "challenge" to challenge,
            ),
            null,
        )
        // The response wraps its payload in a "data" field.
        val data = client.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject.getValue("data")
        // Turns "data" into a JsonObject. A missing "data" key, or a payload that is not an
        // object, throws instead of returning.
        client.json.decodeFromJsonElement(JsonObject.serializer(), data)
    } catch (error: ApiException) {
        // Only "not_configured" is reworded into a localized message. The code and status are
        // kept, so callers can still branch on them.
        if (error.code == "not_configured") {
            throw ApiException(
                error.code,
                tr(
                    "This provider is currently unavailable.",
                    "\u6b64\u767b\u5f55\u65b9\u5f0f\u6682\u4e0d\u53ef\u7528\u3002",
                ),
                error.status,
            )
        }
        // Every other API error passes through unchanged.
        throw error
    }
    // A stale attempt returns before it touches the vault, so it cannot replace the secret saved
    // by a newer attempt.
    if (generation != providerGeneration.longValue || session.value != null) return
    // Written only after the server accepted the challenge and the attempt is still current. The
    // key is fixed, so each browser attempt replaces the previous secret.
    client.vault.set("memo_oauth", verifier)
    try {
        memoOpenAppleProvider(
            activity,
            start.getValue("url").jsonPrimitive.content,
            providers.value.providerAuthOrigin,
            challenge,
        )
        // Set only after opening the provider page did not throw, so a true value means a browser
        // flow is outstanding.
        providerPending.value = true
    } catch (error: Exception) {
        // If the page fails to open, the attempt is wound down through the same stop call used at
        // the start, and the original exception is rethrown. The vault entry written above is left
        // in place.
        stopProviderSignIn(client, providerGeneration, providerPending)
        throw error
    }
}
