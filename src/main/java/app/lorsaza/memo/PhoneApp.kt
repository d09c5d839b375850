/*
 * The phone program's root: it holds the phone's state, restores the saved session from the
 * vault, and shows the signed-out entry until an account is signed in.
 */
package app.lorsaza.memo

import android.content.Context
import android.content.Intent
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import java.util.UUID
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.font.FontWeight
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import com.journeyapps.barcodescanner.ScanContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.jallador.core.ApiException
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Roots the whole phone program in one composable. Every piece of state is a remembered
 * MutableState declared here and passed by reference into the helpers, so a helper changes the
 * screen by writing these states. The Surface then picks one of three branches. It shows the memo
 * editor when signed in with an editor session open and no security action. It shows the board
 * when signed in with no security action. Otherwise it shows the sign-in or security-action body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneApp(activity: MainActivity, client: MemoClient) {
    // One private preferences file backs the memo text size, the older deletion notice and the
    // per-account withdrawal revisions. The vault holds the session, the OAuth verifier and the
    // deletion receipt instead.
    val prefs = remember { activity.getSharedPreferences("memo_phone", Context.MODE_PRIVATE) }
    // This scope is tied to the composition, so the work launched on it here (reminder opening,
    // profile reloads, config loading) is cancelled when PhoneApp leaves the composition.
    val scope = rememberCoroutineScope()
    val authFocus = LocalFocusManager.current
    val authKeyboard = LocalSoftwareKeyboardController.current
    // The saved session is decoded once, when PhoneApp first composes. Stored text that no longer
    // decodes becomes null through runCatching, so the signed-out branch is shown instead of the
    // decode failing. Later changes reach this state only by assignment, as save does.
    val session = remember {
        mutableStateOf(client.vault.get("memo_session")?.let {
            runCatching { client.json.decodeFromString<MemoSession>(it) }.getOrNull()
        })
    }
    // Starts from a default MemoProviders until loadConfig replaces it. The flags read from it
    // (commercialAuth, commercialOperations, memoGroups, memoPrivateMedia) gate buttons and
    // requests throughout.
    val providers = remember { mutableStateOf(MemoProviders()) }
    val homeNotice = rememberPhoneNotice()
    val withdrawalStatus = rememberPhoneNotice()
    val accountNotice = rememberPhoneNotice()
    // A counter that async work reads before it starts and compares after it ends, as the
    // email-change profile reload does. A result that finishes after the value has moved on is
    // dropped rather than written into the state.
    val accountGeneration = remember { mutableLongStateOf(0L) }
    val devices = remember { mutableStateOf(emptyList<MemoDisplay>()) }
    val devicesLoaded = remember { mutableStateOf(false) }
    val deviceLoadFailed = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf(emptyList<MemoNote>()) }
    val reminderNotes = remember { mutableStateOf(emptyList<MemoNote>()) }
    val headGroups = remember { mutableStateOf(emptyList<String>()) }
    val nextMemoCursor = remember { mutableStateOf<String?>(null) }
    val loadedOlderMemos = remember { mutableStateOf(false) }
    val firstMemoPageLoaded = remember { mutableStateOf(false) }
    val memoPageError = remember { mutableStateOf<String?>(null) }
    val loadingMoreMemos = remember { mutableStateOf(false) }
    val claim = remember { mutableStateOf<MemoClaim?>(null) }
    val paired = remember { mutableStateOf<MemoDisplay?>(null) }
    // Starts at -1 and is handed to the islands, the editor and the reminder opening, which read
    // and set it.
    val guideStep = remember { mutableIntStateOf(-1) }
    val roomEditor = remember { mutableStateOf<MemoDisplay?>(null) }
    val timeZoneRoomId = remember { mutableStateOf<String?>(null) }
    val invitingRoom = remember { mutableStateOf<MemoDisplay?>(null) }
    val remove = remember { mutableStateOf<MemoNote?>(null) }
    val archive = remember { mutableStateOf<MemoNote?>(null) }
    val archiveAttempt = remember { mutableStateOf<MemoArchiveAttempt?>(null) }
    val withdrawTargetId = remember { mutableStateOf<String?>(null) }
    val withdrawalRevisions = remember { mutableStateOf(emptyMap<String, Int>()) }
    val chooseMemoTargets = remember { mutableStateOf(false) }
    val pairDialog = remember { mutableStateOf(false) }
    val pairingRestore = remember { mutableStateOf<MemoDisplay?>(null) }
    val editorSession = remember { mutableStateOf<MemoEditorSession?>(null) }
    val detailsId = remember { mutableStateOf<String?>(null) }
    val photoViewer = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf<PhoneProfile?>(null) }
    val profilePhoto = remember { mutableStateOf<ByteArray?>(null) }
    val nameEditor = remember { mutableStateOf(false) }
    val boardFilter = remember { mutableStateOf(MemoBoardFilter()) }
    val pendingBoardFilter = remember { mutableStateOf<MemoBoardFilter?>(null) }
    // Written as 1 when Write a Memo opens the editor. It is also passed to the back action, the
    // reminder opening and other helpers, which read or reset it.
    val page = remember { mutableIntStateOf(0) }
    val providerGeneration = remember { mutableLongStateOf(0L) }
    val providerPending = remember { mutableStateOf(false) }
    val commercialInitial = remember { mutableStateOf<MemoCommercialResult?>(null) }
    val checkingCachedSession = remember { mutableStateOf(false) }
    val sessionCheckFailed = remember { mutableStateOf(false) }
    val providerConfigLoaded = remember { mutableStateOf(false) }
    val providerConfigFailed = remember { mutableStateOf(false) }
    val securityAction = remember { mutableStateOf<MemoSecurityAction?>(null) }
    val draftName = remember { mutableStateOf("") }
    val firstScreenOwner = remember { mutableStateOf<String?>(null) }
    val aboutOpen = remember { mutableStateOf(false) }
    val helpOpen = remember { mutableStateOf(false) }
    val feedbackOpen = remember { mutableStateOf(false) }
    val followOpen = remember { mutableStateOf(false) }
    val accountDeletionOpen = remember { mutableStateOf(false) }
    val signOutConfirm = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A single Mutex for the life of the composition. It is shared by the refresh loop, the
    // withdrawal flow, pairing, the device status panel and the name editor's save button, so they
    // all use the same lock instance.
    val boardRequests = remember { Mutex() }
    // A counter passed alongside the board mutex to the refresh loop, the archive step, the submit
    // step and the reminder opening.
    val boardRevision = remember { mutableLongStateOf(0L) }
    val pairInput = remember { mutableStateOf("") }
    // Both reminder switches are read from MemoReminders once, at first composition. From then on
    // they live in these states, which the refresh loop and the reminder sheet receive.
    val notifications = remember { mutableStateOf(MemoReminders.notifications(activity)) }
    val soundReminders = remember { mutableStateOf(MemoReminders.sound(activity)) }
    val previewingReminder = remember { mutableStateOf(false) }
    val reminderPreviewResult = rememberPhoneNotice()
    // The callback ignores the grant result. Only the launcher is passed to the reminder sheet.
    val reminderPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val roomName = remember { mutableStateOf("") }
    val disconnect = remember { mutableStateOf<MemoDisplay?>(null) }
    val replacementRoom = remember { mutableStateOf<MemoDisplay?>(null) }
    val filteredDisplay = remember { mutableStateOf<String?>(null) }
    val choosingFilter = remember { mutableStateOf(false) }
    val refreshes = remember { mutableIntStateOf(0) }
    val uploadingPhoto = remember { mutableStateOf(false) }
    val reminderOptions = remember { mutableStateOf(false) }
    // A null uri, which the picker returns when nothing is chosen, does nothing. A picked photo is
    // handed to takePhoto under phoneAppAct, which receives the shared busy and error states.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) phoneAppAct(scope, busy, error) { takePhoto(editorSession, session, devicesLoaded, devices, activity, uri, error) }
    }
    // The account's settings: the memo text size, the language and reminder sheets, feedback, and
    // the account deletion's steps (for the signed-in account) and its receipt.
    val phoneMemoSize = remember { mutableIntStateOf(prefs.getInt("memo_text_size", 1)) }
    // These dialog and sheet flags are plain booleans. Each dialog below clears its own flag on
    // dismissal.
    val textSizeDialog = remember { mutableStateOf(false) }
    val chooseLanguage = remember { mutableStateOf(false) }
    val reminderSettings = remember { mutableStateOf(false) }
    val feedbackMessage = remember { mutableStateOf("") }
    // Keyed on feedbackOpen, so a fresh id is drawn each time the feedback island opens or closes.
    // Repeated Send taps while the same form stays open all carry one id.
    val feedbackRequestId = remember(feedbackOpen.value) { UUID.randomUUID().toString() }
    // The vault key for the stored deletion receipt. The same key is read just below, passed to
    // the receipt handler when the server accepts a deletion, and passed to the status check on
    // the signed-out screen.
    val deletionReceiptKey = "memo_deletion_receipt"
    // Read once from the vault. A stored receipt that fails to decode becomes null, so no deletion
    // message is shown for it.
    val deletionReceipt = remember {
        mutableStateOf(client.vault.get(deletionReceiptKey)?.let {
            runCatching { client.json.decodeFromString(PhoneStoredDeletionReceipt.serializer(), it) }.getOrNull()
        })
    }
    // The older plain-text notice from preferences, shown on the signed-out screen.
    // persistDeletionReceipt clears both this state and the preference once a new receipt is kept.
    val legacyDeletionNotice = remember { mutableStateOf(prefs.getString("memo_deletion_receipt_notice", null)) }
    // Null while signed out. The withdrawal key embeds it, for example user id "u1" gives
    // "memo_withdrawals_u1", so each account keeps its own withdrawal revisions.
    val accountKey = session.value?.user?.id
    val withdrawalKey = "memo_withdrawals_$accountKey"
    // Every deletion state is keyed on the account id. Signing in as another account, or signing
    // out, starts from no challenge, no code, no proof and no request id, so these values are not
    // carried across accounts.
    val deletionChallenge = remember(accountKey) { mutableStateOf<PhoneDeletionChallenge?>(null) }
    val deletionCode = remember(accountKey) { mutableStateOf("") }
    val deletionProof = remember(accountKey) { mutableStateOf<String?>(null) }
    val deletionExpiresAt = remember(accountKey) { mutableStateOf<String?>(null) }
    val deletionRequestId = remember(accountKey) { mutableStateOf<String?>(null) }
    // An epoch time in milliseconds before which a new deletion code may not be requested. Zero
    // lets the countdown below settle at 0 at once, which enables the resend button.
    val deletionRetryAt = remember(accountKey) { mutableLongStateOf(0L) }
    val deletionSeconds = remember(accountKey) { mutableIntStateOf(0) }
    // The avatar picker works like the photo picker. A null uri is ignored, and a chosen image
    // goes to updateAvatarPhoto under phoneAppAct with the whole state set.
    val avatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) phoneAppAct(scope, busy, error) {
            updateAvatarPhoto(
            activity, uri, accountNotice, accountGeneration, profile, client, session, scope, homeNotice,
            withdrawalStatus, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
            nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
            guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
            withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
            profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
            commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
            securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
            accountDeletionOpen, signOutConfirm, error,
            )
        }
    }


    // The sign-in form starts over for each account and each security action.
    val formKey = session.value?.user?.id to securityAction.value
    // Every sign-in field below is remembered under formKey. Any change of account or security
    // action rebuilds them empty, starting on the password sign-in screen with the email sign-in
    // purpose.
    val screen = remember(formKey) { mutableStateOf(AuthScreen.PASSWORD_SIGN_IN) }
    val email = remember(formKey) { mutableStateOf("") }
    val errorMessage = remember(formKey) { mutableStateOf<String?>(null) }
    val purpose = remember(formKey) { mutableStateOf(AuthPurpose.EMAIL_SIGN_IN) }
    val seconds = remember(formKey) { mutableIntStateOf(0) }
    val currentEmailProof = remember(formKey) { mutableStateOf<String?>(null) }
    val challenge = remember(formKey) { mutableStateOf<String?>(null) }
    // The epoch-millisecond time when a new sign-in code may be asked for. The countdown effect
    // turns it into seconds.
    val retryAt = remember(formKey) { mutableLongStateOf(0L) }
    val code = remember(formKey) { mutableStateOf("") }
    val password = remember(formKey) { mutableStateOf("") }
    val confirmation = remember(formKey) { mutableStateOf("") }
    val registeredEmailConflict = remember(formKey) { mutableStateOf(false) }
    val proof = remember(formKey) { mutableStateOf<String?>(null) }
    val name = remember(formKey) { mutableStateOf("") }

    // A local shorthand that feeds saveSession the full state set with the new value. Passing null
    // is how a session rejected with 401 is signed out.
    fun save(value: MemoSession?) = saveSession(
        session, client, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
        devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
        loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep,
        roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
        withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
        photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
        helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, value,
    )
    // Handed to the sign-in body and called when an account finishes signing in. It forwards the
    // focus manager and the keyboard controller, plus the flag saying whether the account was just
    // created, to completePhoneSignIn.
    val onSession: (MemoSession, Boolean) -> Unit = { value, created ->
        completePhoneSignIn(
            authFocus, authKeyboard, session, prefs, client, scope, homeNotice, withdrawalStatus, accountNotice,
            activity, accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes,
            headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos,
            claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
            withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession,
            detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
            providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
            providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
            helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, value, created,
        )
    }
    // An email change keeps the account and saves its new address; either change ends the action.
    val onUpdated: (String) -> Unit = { changed ->
        val current = session.value
        if (changed.isNotEmpty() && current != null) {
            // Only the email inside the user changes. The token and the user id stay the same, so
            // formKey keeps its account part.
            save(current.copy(user = current.user.copy(email = changed)))
            // The settings' Email address row reads the profile, so it is read again.
            val generation = accountGeneration.longValue
            // The reload runs apart from the save, so onUpdated returns at once and ends the
            // security action without waiting for the network.
            scope.launch {
                // A failed reload is swallowed, and the profile keeps its earlier value.
                runCatching {
                    val reloaded = fetchAccountProfile(client, current.accessToken)
                    // If the counter moved while the fetch ran, the result belongs to an earlier
                    // account state and is discarded.
                    if (generation == accountGeneration.longValue) profile.value = reloaded
                }
            }
        }
        securityAction.value = null
    }
    // This is the request function the sign-in body uses for its steps. Every call goes through
    // phoneAppCommercialStep with the path and body, together with the provider flags and the full
    // state set.
    val request: suspend (String, JsonObject) -> JsonObject = { path, body ->
        phoneAppCommercialStep(
            providerConfigLoaded, providerConfigFailed, providers, client, commercialInitial, prefs, session, scope,
            homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices, devicesLoaded,
            deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
            firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor,
            timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions,
            chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile,
            profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
            checkingCachedSession, sessionCheckFailed, securityAction, draftName, firstScreenOwner, aboutOpen,
            helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, path, body,
        )
    }
    // Any exception from loading is swallowed here. The outcome is visible only through what
    // loadProviderConfig writes into the loaded and failed flags.
    val loadConfig: () -> Unit = {
        scope.launch { runCatching { loadProviderConfig(client, providers, providerConfigLoaded, providerConfigFailed) } }
    }
    // Rebuilt on every recomposition from the current error, provider flags and providers, so the
    // sign-in body always sees their present values. Retry reuses loadConfig.
    val publicOptions = MemoPublicAuthOptions(
        error.value,
        providerConfigFailed.value,
        providerConfigLoaded.value,
        providers.value,
        onRetry = loadConfig,
        onLeaveSignIn = { stopProviderSignIn(client, providerGeneration, providerPending) },
        onProvider = { provider ->
            execute(null, homeNotice, scope, busy, registeredEmailConflict, errorMessage, retryAt) {
                // A provider sign-in runs inside execute with the form's notice, busy, conflict,
                // error and retry states. The focus manager and the keyboard controller go last,
                // as in the OAuth return.
                providerSignIn(
                    provider, activity, client, providerGeneration, providerPending, providers, prefs, session, scope,
                    homeNotice, withdrawalStatus, accountNotice, accountGeneration, devices, devicesLoaded,
                    deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
                    firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor,
                    timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                    withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId,
                    photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
                    commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
                    providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen,
                    feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error, authFocus, authKeyboard,
                )
            }
        },
    )

    // Keyed on Unit, so the provider config load and the clearing of legacy drafts run once per
    // entry into the composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadConfig()
        removeLegacyMemoDrafts(activity)
    }
    // A restored session is checked with the server once; one it no longer accepts signs out.
    LaunchedEffect(session.value?.accessToken) {
        // With no session there is nothing to check. Because the key is the access token, a new
        // token after sign-in runs the check again.
        val current = session.value ?: return@LaunchedEffect
        // The flag stays true for the whole fetch and is cleared in finally on every path,
        // including 401 and network errors.
        checkingCachedSession.value = true
        try {
            // A successful fetch also fills the profile shown in the board header, and it clears
            // any earlier check failure.
            profile.value = fetchAccountProfile(client, current.accessToken)
            sessionCheckFailed.value = false
        } catch (e: ApiException) {
            // Only a 401 ends the session. Any other API error keeps the signed-in state and just
            // marks the check as failed. Exceptions of types other than these two are not caught
            // here.
            if (e.status == 401) save(null) else sessionCheckFailed.value = true
        } catch (e: IOException) {
            sessionCheckFailed.value = true
        } finally {
            checkingCachedSession.value = false
        }
    }
    // The browser comes back through lorsaza-memo://auth/callback with the code for the saved verifier.
    LaunchedEffect(activity.oauthCallback.value) {
        // The callback is consumed before it is validated. Setting it to null restarts this
        // effect, which then leaves at once, so each returned uri is handled at most once.
        val uri = activity.oauthCallback.value ?: return@LaunchedEffect
        activity.oauthCallback.value = null
        // Any uri that is not exactly scheme lorsaza-memo, host auth and path /callback is
        // dropped, and it has already been cleared.
        if (uri.scheme != "lorsaza-memo" || uri.host != "auth" || uri.path != "/callback") return@LaunchedEffect
        // Without a saved verifier the callback cannot be exchanged, so it is ignored. When there
        // is one, it is removed from the vault before the exchange, which makes each verifier
        // usable once even if the sign-in then fails.
        val verifier = client.vault.get("memo_oauth") ?: return@LaunchedEffect
        client.vault.set("memo_oauth", null)
        val oauthCode = uri.getQueryParameter("code")
        // A callback that carries no code parameter shows the interrupted message rather than
        // starting an exchange.
        if (oauthCode == null) {
            error.value = tr("Sign-in was interrupted.", "登录已中断。")
            return@LaunchedEffect
        }
        // The provider generation is captured before the pending flag is cleared. phoneOAuthSignIn
        // receives this captured value as well as the live state.
        val generation = providerGeneration.longValue
        providerPending.value = false
        phoneAppAct(scope, busy, error) {
            phoneOAuthSignIn(
                oauthCode, verifier, client, generation, providers, providerConfigLoaded, providerConfigFailed, prefs,
                session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
                devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
                firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor,
                timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions,
                chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile,
                profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
                commercialInitial, checkingCachedSession, sessionCheckFailed, securityAction, draftName,
                firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
                error, authFocus, authKeyboard,
            )
        }
    }
    // A provider account without a name continues on the profile screen with the provider's proof.
    LaunchedEffect(commercialInitial.value) {
        // When a provider sign-in needs a name, its proof and any email it supplied are copied
        // into the form before the form switches to the profile screen. An absent email leaves the
        // field as it was.
        val initial = commercialInitial.value ?: return@LaunchedEffect
        proof.value = initial.proof
        initial.email?.let { email.value = it }
        screen.value = AuthScreen.PROFILE
    }
    // A security action asks for a code to the account's address first.
    LaunchedEffect(formKey) {
        // Because formKey also changes on sign-in and sign-out, this effect runs then too. It does
        // nothing unless a security action is set.
        val action = securityAction.value ?: return@LaunchedEffect
        // The form is pre-filled with the signed-in account's address. It is empty when the
        // session carries none.
        email.value = session.value?.user?.email.orEmpty()
        // The purpose is picked from the action. EMAIL confirms the current address first, and any
        // other action uses the password-change purpose.
        switchToEmail(
            publicOptions, accountNotice, code, password, confirmation, registeredEmailConflict, errorMessage, proof,
            challenge, retryAt, purpose, screen,
            if (action == MemoSecurityAction.EMAIL) AuthPurpose.CURRENT_EMAIL else AuthPurpose.CHANGE_PASSWORD,
        )
    }
    LaunchedEffect(retryAt.longValue) {
        // Rounds the time left up to whole seconds. For example, 30,500 ms left gives (30500 +
        // 999) / 1000 = 31, exactly 30,000 ms gives 30, and a time already past gives a negative
        // number that is clamped to 0.
        seconds.intValue = ((retryAt.longValue - System.currentTimeMillis() + 999) / 1_000).toInt().coerceAtLeast(0)
        // The countdown ticks down once a second from the rounded value. A new retryAt cancels
        // this loop and starts a fresh one, so the counter follows the latest value.
        while (seconds.intValue > 0) {
            delay(1_000)
            seconds.intValue -= 1
        }
    }

    // Reminders are bound to the signed-in account and install, with its screens' names.
    val accountBinding = session.value?.let { runCatching { memoReminderAccountBinding(activity, client.vault, it) }.getOrNull() }
    LaunchedEffect(accountBinding, devices.value) {
        // Rebinds whenever the binding or the screen list changes, passing each screen's id with
        // its name. If two screens share an id, associate keeps the later one. While signed out
        // the binding passed is null.
        MemoReminders.bind(activity, accountBinding, devices.value.associate { it.id to it.name })
    }
    // A reminder's memo opens once the board has its screens; taking the target restarts this effect, so the
    // opening runs on the app's scope.
    LaunchedEffect(activity.memoReminderTarget.value, devicesLoaded.value) {
        // Runs when a target arrives or the screens finish loading. While either is missing the
        // target is left in place, so a later run can still open it.
        val target = activity.memoReminderTarget.value ?: return@LaunchedEffect
        if (!devicesLoaded.value || accountBinding == null) return@LaunchedEffect
        // The target is cleared just before it is opened. This restarts the effect, which then
        // finds nothing to do, so each target opens once.
        activity.memoReminderTarget.value = null
        // Only an ApiException is turned into the shared error text here. Other exceptions leave
        // the launched coroutine uncaught.
        scope.launch { try {
            phoneAppReminderOpen(
                accountBinding, target, accountGeneration, boardRevision, page, detailsId, providerConfigLoaded, client,
                providers, providerConfigFailed, activity, editorSession, session, devicesLoaded, devices, pairDialog,
                claim, paired, roomEditor, nameEditor, securityAction, firstScreenOwner, reminderSettings,
                accountDeletionOpen, signOutConfirm, timeZoneRoomId, replacementRoom, remove, archive, disconnect,
                invitingRoom, aboutOpen, helpOpen, feedbackOpen, followOpen, textSizeDialog, chooseLanguage, notes, scope,
                homeNotice, withdrawalStatus, accountNotice, deviceLoadFailed, reminderNotes, headGroups, nextMemoCursor,
                loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, guideStep, archiveAttempt,
                withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairingRestore, photoViewer, profile,
                profilePhoto, boardFilter, pendingBoardFilter, providerGeneration, providerPending, commercialInitial,
                checkingCachedSession, sessionCheckFailed, draftName, error,
            )
        } catch (e: ApiException) {
            error.value = e.message
        } }
    }

    // The signed-in board refreshes every few seconds; a new screen filter or a retry starts it over at once.
    LaunchedEffect(session.value?.accessToken, filteredDisplay.value, refreshes.intValue) {
        // The loop runs only while signed in. A change of token, screen filter or refresh count
        // cancels the running loop through LaunchedEffect and starts a new one.
        val current = session.value ?: return@LaunchedEffect
        // A null chosen screen gives an empty set through setOfNotNull, and a screen id such as
        // "d1" gives a filter of just that id. The filter is staged in pendingBoardFilter only
        // when it differs from the one applied, and the loop receives both states.
        MemoBoardFilter(setOfNotNull(filteredDisplay.value)).takeIf { it != boardFilter.value }?.let { pendingBoardFilter.value = it }
        // The withdrawal key is rebuilt from the session inside the effect, so the loop uses the
        // id of the account it was started for.
        PhoneRefreshLoop(
            boardRequests, session, accountGeneration, client, activity, deviceLoadFailed, pendingBoardFilter, memoPageError,
            devicesLoaded, devices, withdrawalRevisions, "memo_withdrawals_${current.user.id}", prefs, claim, pairingRestore,
            paired, pairInput, error, pairDialog, notes, detailsId, reminderNotes, notifications, soundReminders,
            editorSession, photoViewer, chooseMemoTargets, boardFilter, boardRevision, headGroups, nextMemoCursor,
            loadedOlderMemos, firstMemoPageLoaded, loadingMoreMemos, providers, scope, homeNotice, withdrawalStatus,
            accountNotice, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
            withdrawTargetId, profile, profilePhoto, nameEditor, page, providerGeneration, providerPending,
            commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
            securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
            accountDeletionOpen, signOutConfirm,
        ).refreshLoop()
    }

    // Account steps post with the session's token.
    val accountRequest: suspend (String, JsonObject) -> JsonObject = CommercialRequestAction(
        client, prefs, session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration,
        devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
        firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
        invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
        pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor,
        boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
        checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
        draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
        error,
    )::invoke
    // Called with the server's answer once the deletion is accepted. It is given the receipt key
    // and states, the withdrawal key and revisions, and the session states that signing out
    // affects.
    val deletionAccepted = PhoneDeletionReceiptHandler(
        client, prefs, deletionReceiptKey, deletionReceipt, legacyDeletionNotice, withdrawalKey, withdrawalRevisions,
        session, scope, homeNotice, withdrawalStatus, accountNotice, activity, accountGeneration, devices,
        devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
        firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId,
        invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, chooseMemoTargets, pairDialog, pairingRestore,
        editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page,
        providerGeneration, providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
        providerConfigLoaded, providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen,
        feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
    )
    // The same round-up countdown as the sign-in code, applied to the deletion resend. The resend
    // button is enabled only once it reaches 0.
    LaunchedEffect(deletionRetryAt.longValue) {
        deletionSeconds.intValue = ((deletionRetryAt.longValue - System.currentTimeMillis() + 999) / 1_000).toInt().coerceAtLeast(0)
        while (deletionSeconds.intValue > 0) {
            delay(1_000)
            deletionSeconds.intValue -= 1
        }
    }
    // Withdrawing a memo from the screen it was picked on, or from every screen of its group.
    remove.value?.let { note ->
        val limited = devices.value.firstOrNull { it.id == withdrawTargetId.value }?.role == "editor" && !providers.value.commercialOperations
        // Passing null withdraws from the whole group. Passing the picked screen's id withdraws
        // from that one screen only.
        val withdraw = { targetId: String? ->
            phoneAppAct(scope, busy, error) {
                removeMemoFlow(
                    note, limited, targetId, withdrawalStatus, activity, accountGeneration, client, session, scope, homeNotice,
                    accountNotice, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                    loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor,
                    timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions,
                    chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto,
                    nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
                    checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
                    draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
                    signOutConfirm, error, boardRequests, withdrawalKey, prefs, pairInput, notifications, soundReminders,
                    boardRevision, providers,
                )
            }
        }
        // Dismissing clears both the memo and the picked screen, so the next withdrawal starts
        // with no stale target. The shared error text is shown inside the dialog.
        AlertDialog(
            onDismissRequest = { remove.value = null; withdrawTargetId.value = null },
            title = { Text(tr("Withdraw this Memo?", "撤回这条 Memo？")) },
            text = { error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
            confirmButton = {
                if (note.groupId != null && !limited) TextButton({ withdraw(null) }, enabled = !busy.value) { Text(tr("All screens", "所有屏幕")) }
                PhoneDangerButton({ withdraw(withdrawTargetId.value) }, !busy.value) { Text(tr("Withdraw", "撤回")) }
            },
            dismissButton = { TextButton({ remove.value = null; withdrawTargetId.value = null }) { Text(tr("Cancel", "取消")) } },
        )
    }
    // Archiving a memo takes it, or its whole group, off the board and its screens.
    archive.value?.let { note ->
        AlertDialog(
            onDismissRequest = { archive.value = null; archiveAttempt.value = null },
            title = { Text(tr("Archive this Memo?", "归档这条 Memo？")) },
            text = { error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
            confirmButton = {
                PhoneDangerButton({
                    // Archiving runs under the shared busy state, so the Archive button disables
                    // itself until the step ends.
                    phoneAppAct(scope, busy, error) {
                        archiveMemo(note, client, session, accountGeneration, archive, archiveAttempt, boardRevision, withdrawalStatus)
                    }
                }, !busy.value) { Text(tr("Archive", "归档")) }
            },
            dismissButton = { PhoneClearArchiveContent(archive, archiveAttempt, error, busy) },
        )
    }
    // Shown only while the flag is set. The slider is given the preferences and the size state,
    // and Done closes the dialog through its own flag.
    if (textSizeDialog.value) AlertDialog(
        onDismissRequest = { textSizeDialog.value = false },
        confirmButton = { MemoPhoneTextSizeDismissButton(textSizeDialog) { Text(tr("Done", "完成")) } },
        text = { MemoPhoneTextSizeSlider(prefs, phoneMemoSize) },
    )
    // There is no confirm button, so a choice closes the dialog itself and outside dismissal
    // closes it too.
    if (chooseLanguage.value) AlertDialog(
        onDismissRequest = { chooseLanguage.value = false },
        confirmButton = {},
        title = { Text(tr("Language", "语言")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Selecting passes the choice's tag to MemoLanguage.select and then closes the
                // dialog.
                MemoLanguage.choices.forEach { choice ->
                    TextButton({ MemoLanguage.select(choice.tag); chooseLanguage.value = false }) { Text(choice.label) }
                }
            }
        },
    )

    // The branches are checked in order: editor first, then board, then the sign-in body. A
    // security action set while signed in therefore always shows the sign-in body, even if an
    // editor session is open.
    Surface(Modifier.fillMaxSize(), color = Paper) {
        val current = session.value
        if (current != null && securityAction.value == null && editorSession.value != null) {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The branch condition has already read editorSession as non-null in this same
                // composition.
                val editing = editorSession.value!!
                val draft = editing.draft
                // Editing is blocked while any step is busy and while the session has a pending
                // value, which is also passed to the submit step.
                val canEdit = !busy.value && editing.pending == null
                // One back action serves both the system back gesture and the Back button, so the
                // two leave the editor the same way.
                val back = MemoPhoneBackFromEditorAction(editorSession, session, devicesLoaded, devices, photoViewer, detailsId, page, error)
                BackHandler(onBack = back)
                // A draft at version 0 is titled as new. Any other version is titled as an edit.
                MemoTitle(if (draft.version == 0) tr("New Memo", "新 Memo") else tr("Edit Memo", "编辑 Memo"), null)
                // While targets are being chosen, the editor shows only the send-to panel and its
                // Done button, and the text, photo, schedule and send controls are hidden.
                if (chooseMemoTargets.value) {
                    SendToPanel(devices.value, providers.value.memoGroups, draft, canEdit, editorSession, session, devicesLoaded, devices, error)(this)
                    MemoTargetsDoneButton(draft, chooseMemoTargets)
                } else {
                    // Shows only the screens whose ids are in the draft, with the schedule as
                    // "start – end" in the draft's time zone.
                    MemoTargetsRowContent(
                        canEdit, chooseMemoTargets, devices.value.filter { it.id in draft.displayIds },
                        "${memoDateLabel(draft.schedule.startLocal, draft.schedule.allDay)} – ${memoDateLabel(draft.schedule.endLocal, draft.schedule.allDay)}",
                        draft.schedule.timeZone,
                    )
                    // Each keystroke copies the draft with the new text and passes it to
                    // phoneAppEdit. The field is read-only while canEdit is false.
                    OutlinedTextField(
                        draft.text, { phoneAppEdit(editorSession, session, devicesLoaded, devices, error, draft.copy(text = it)) },
                        Modifier.fillMaxWidth(), canEdit, label = { Text(tr("Memo", "Memo")) },
                    )
                    // The label depends on whether the draft already has an image. The picker is
                    // restricted to images, and its result arrives in the photo launcher declared
                    // above.
                    MemoAction(if (draft.image == null) tr("Add a photo", "添加照片") else tr("Replace photo", "更换照片"), canEdit) {
                        photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    // The schedule section is built from the draft's own time zone and is invoked
                    // inside this Column.
                    with(ScheduleSection(draft.schedule.timeZone, draft, activity, editorSession, session, devicesLoaded, devices, error, providers)) { invoke() }
                    ReminderOptionsSection(reminderOptions, draft, canEdit, busy, editorSession, session, devicesLoaded, devices, error)
                    // Shown only when the editing session reports a version conflict. The column
                    // receives the full state set and the busy state.
                    if (editing.versionConflict) ConflictNoticeColumn(
                        scope, client, activity, guideStep, timeZoneRoomId, homeNotice, withdrawalStatus, pairDialog, page,
                        providerPending, accountNotice, draftName, firstScreenOwner, draft, accountGeneration, editorSession,
                        session, devicesLoaded, devices, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                        loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor,
                        invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
                        pairingRestore, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter,
                        pendingBoardFilter, providerGeneration, commercialInitial, checkingCachedSession, sessionCheckFailed,
                        providerConfigLoaded, providerConfigFailed, securityAction, aboutOpen, helpOpen, feedbackOpen,
                        followOpen, accountDeletionOpen, signOutConfirm, error, busy,
                    ).invoke(this)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Send stays disabled while busy and after a submission, so one editing
                    // session submits once.
                    MemoAction(tr("Send", "发送"), !busy.value && !editing.submitted) {
                        phoneAppAct(scope, busy, error) {
                            // Private media is asked for only when the draft has an image and the
                            // providers allow memoPrivateMedia. The group id is the draft's own,
                            // or else the draft id when it targets more than one screen. For
                            // example, no groupId and two screens gives the draft id, while one
                            // screen gives null.
                            PhoneSubmitDraft(
                                editing.pending, this, editing, draft.image != null && providers.value.memoPrivateMedia, draft,
                                draft.groupId ?: draft.id.takeIf { draft.displayIds.size > 1 }, true, providers,
                                accountGeneration, editorSession, session, devicesLoaded, devices, uploadingPhoto, client, scope,
                                homeNotice, withdrawalStatus, accountNotice, activity, deviceLoadFailed, notes, reminderNotes,
                                headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
                                loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove,
                                archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog,
                                pairingRestore, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter,
                                pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
                                checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                                securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
                                accountDeletionOpen, signOutConfirm, error, boardRevision,
                            )()
                            // Raising the counter restarts the board refresh effect. It runs only
                            // when the submit step returns without throwing, since it sits in the
                            // same block.
                            refreshes.intValue += 1
                        }
                    }
                    MemoAction(tr("Back", "返回"), click = back)
                }
            }
        } else if (current != null && securityAction.value == null) {
            // Built on every recomposition for the signed-in user. Each board card calls it with
            // the groups' first notes and the card's index.
            val notesLoader = PhoneAppNotesLoader(
                current.user.id, client, providers, session, scope, homeNotice, withdrawalStatus, accountNotice, activity,
                accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore, editorSession, detailsId, photoViewer,
                profile, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration,
                providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
                providerConfigFailed, securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen,
                followOpen, accountDeletionOpen, signOutConfirm, error,
            )
            // A photo renderer for the signed-in user, used by both the detail panel and each
            // board card.
            val noteImage = PhoneBoardNoteImage(
                current.user.id, client, scope, activity, guideStep, timeZoneRoomId, homeNotice, withdrawalStatus,
                pairDialog, page, providerPending, accountNotice, draftName, firstScreenOwner, providers, session,
                accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                roomEditor, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions,
                chooseMemoTargets, pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto,
                nameEditor, boardFilter, pendingBoardFilter, providerGeneration, commercialInitial,
                checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction,
                aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
            )
            // A scanned pairing link connects at once; the camera is asked for first.
            val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
                result.contents?.let(::pairingCode)?.let { scanned ->
                    connect(
                        pairingRestore, providers, client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity,
                        accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                        nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                        guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                        withdrawalRevisions, chooseMemoTargets, pairDialog, editorSession, detailsId, photoViewer, profile,
                        profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration, providerPending,
                        commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                        securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
                        accountDeletionOpen, signOutConfirm, error, boardRequests, withdrawalKey, prefs, pairInput, notifications,
                        soundReminders, boardRevision, busy, scanned,
                    )
                }
            }
            // A granted camera permission starts the scanner. A refusal does nothing.
            val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) scan(scanner) }
            // Notes are grouped by boardKey in first-seen order, which groupBy keeps, and only the
            // groups the current filter includes are shown.
            val groups = notes.value.groupBy(::boardKey).values.filter(boardFilter.value::includes)
            // Null when nothing is selected or when the selected memo is no longer among the
            // loaded notes. In both cases the detail panel is hidden.
            val detail = notes.value.firstOrNull { it.id == detailsId.value }
            val board = rememberLazyListState()
            // Photos just past the visible cards load ahead.
            LaunchedEffect(board, groups) {
                // Only items with String keys, which the group cards have, feed the prefetch.
                // collectLatest abandons an unfinished prefetch as soon as the visible set
                // changes. Each fetch sits in runCatching, so one failure does not stop the rest
                // of the window.
                snapshotFlow { board.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }.collectLatest { keys ->
                    phoneBoardPrefetch(keys, groups, 256) { window, pixels ->
                        window.forEach { runCatching { client.cachedBoardPhoto(it.id, it.imageHash!!, pixels, current.accessToken, prefetch = true) } }
                    }
                }
            }
            LazyColumn(
                Modifier.safeDrawingPadding(), board, PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        MemoMark()
                        MemoTitle(profile.value?.displayName ?: tr("Memo", "Memo"), null)
                        // The address opens the email security action only when commercialAuth is
                        // on. Setting that action switches the whole surface to the sign-in body
                        // branch.
                        Text(
                            current.user.email,
                            color = SecondaryInk,
                            modifier = if (providers.value.commercialAuth) {
                                Modifier.clickable { securityAction.value = MemoSecurityAction.EMAIL }
                            } else Modifier,
                        )
                        PhoneTransientNotice(homeNotice)
                        PhoneTransientNotice(withdrawalStatus)
                        // The account: profile, settings rows and the app's settings.
                        val reader = PhoneReaderState(
                            profile, session, providers, busy, profilePhoto, securityAction, accountDeletionOpen, draftName, nameEditor, error,
                        )
                        // The account island holds the header row, the optional name editor, the
                        // account notice, the settings rows, the app settings buttons and the
                        // feedback entry, in that order.
                        PhoneIsland {
                            PhoneHeaderRow(reader, avatar)
                            // While the name editor is open, the profile editor is shown with its
                            // Cancel and save buttons below it.
                            if (nameEditor.value) {
                                PhoneProfileEditor(
                                draftName, profilePhoto, providers, avatar, scope, client, activity, guideStep, timeZoneRoomId,
                                homeNotice, withdrawalStatus, pairDialog, page, providerPending, accountNotice,
                                firstScreenOwner, busy, profile, accountGeneration, session, devices, devicesLoaded,
                                deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos,
                                firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom,
                                remove, archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
                                pairingRestore, editorSession, detailsId, photoViewer, nameEditor, boardFilter,
                                pendingBoardFilter, providerGeneration, commercialInitial, checkingCachedSession,
                                sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, aboutOpen,
                                helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, error,
                                ).Content()
                                Row {
                                    PhoneAppNameEditorCancelButton(nameEditor, busy)()
                                    // The save button is built with the full state set and invoked
                                    // at once. It also receives the board mutex and the withdrawal
                                    // key, like the board's other actions.
                                    PhoneAppActButton(
                                    scope, client, activity, guideStep, timeZoneRoomId, homeNotice, withdrawalStatus,
                                    pairDialog, page, providerPending, accountNotice, draftName, firstScreenOwner,
                                    boardRequests, withdrawalKey, prefs, pairInput, busy, profile, session, accountGeneration,
                                    devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                                    loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim, paired,
                                    roomEditor, invitingRoom, remove, archive, archiveAttempt, withdrawTargetId,
                                    withdrawalRevisions, chooseMemoTargets, pairingRestore, editorSession, detailsId,
                                    photoViewer, profilePhoto, nameEditor, boardFilter, pendingBoardFilter, providerGeneration,
                                    commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
                                    providerConfigFailed, securityAction, aboutOpen, helpOpen, feedbackOpen, followOpen,
                                    accountDeletionOpen, signOutConfirm, error, notifications, soundReminders, boardRevision,
                                    providers,
                                    )()
                                }
                            }
                            PhoneTransientNotice(accountNotice)
                            // The settings rows read the account through the same reader state as
                            // the header, and they can report through the account notice.
                            PhoneSettingsColumn(reader, accountNotice)
                            // Text size, language, the guide and reminder settings each open
                            // through the flags passed in.
                            PhoneIslandButtons(textSizeDialog, phoneMemoSize, chooseLanguage, guideStep, error, reminderSettings)
                            TextButton({ feedbackOpen.value = true }) { Text(tr("Send feedback", "发送反馈")) }
                        }
                        // The feedback form shows beneath the account island while the flag is
                        // set. Its request id stays the same until the flag changes.
                        if (feedbackOpen.value) PhoneIsland {
                            Text(tr("Send feedback", "发送反馈"), fontWeight = FontWeight.SemiBold)
                            OutlinedTextField(feedbackMessage.value, { feedbackMessage.value = it }, label = { Text(tr("Your feedback", "你的反馈")) })
                            Row {
                                TextButton({ feedbackOpen.value = false }, enabled = !busy.value) { Text(tr("Cancel", "取消")) }
                                TextButton({
                                    // Feedback is sent under phoneAppAct with the stable request
                                    // id and the current text. Send is enabled only when not busy
                                    // and when the text is not blank.
                                    phoneAppAct(scope, busy, error) {
                                        submitFeedback(
                                            accountNotice, client, feedbackRequestId, feedbackMessage.value, session, scope,
                                            homeNotice, withdrawalStatus, activity, accountGeneration, devices, devicesLoaded,
                                            deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor,
                                            loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim,
                                            paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive,
                                            archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets,
                                            pairDialog, pairingRestore, editorSession, detailsId, photoViewer, profile,
                                            profilePhoto, nameEditor, boardFilter, pendingBoardFilter, page, providerGeneration,
                                            providerPending, commercialInitial, checkingCachedSession, sessionCheckFailed,
                                            providerConfigLoaded, providerConfigFailed, securityAction, draftName,
                                            firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
                                            accountDeletionOpen, signOutConfirm, error,
                                        )
                                    }
                                }, enabled = !busy.value && feedbackMessage.value.isNotBlank()) { Text(tr("Send", "发送")) }
                            }
                        }
                        // The deletion island shows while its flag is set, and all of its state
                        // belongs to the current account.
                        if (accountDeletionOpen.value) PhoneIsland {
                            Text(tr("Delete account", "删除账号"), fontWeight = FontWeight.SemiBold)
                            Text(tr("A code goes to your email address to confirm.", "验证码将发送到你的邮箱以确认。"), color = SecondaryInk)
                            // The code field and the resend button show only after a code was
                            // requested and before a proof exists.
                            if (deletionChallenge.value != null && deletionProof.value == null) {
                                // Input is cut to its first six characters, so longer pasted text
                                // never reaches the state.
                                MemoCodeField(deletionCode.value, true) { deletionCode.value = it.take(6) }
                                // Resend is enabled only when not busy and when the deletion
                                // countdown has reached 0. Its label is built from the remaining
                                // seconds.
                                TextButton(
                                    PhoneAccountDeletionSendCodeAction(
                                        client.json, accountRequest, deletionChallenge, deletionCode, deletionRetryAt, scope, busy,
                                        error, deletionProof, deletionExpiresAt,
                                    ),
                                    enabled = !busy.value && deletionSeconds.intValue == 0,
                                ) { with(PhoneAccountDeletionResendLabel(deletionSeconds)) { invoke() } }
                            }
                            // The first argument tells the content whether a proof is already
                            // held. The content is given the accepted handler, the request id and
                            // every deletion state.
                            PhoneAccountDeletionContent(
                                deletionProof.value != null, scope, client.json, accountRequest, deletionAccepted, deletionExpiresAt,
                                deletionProof, deletionRequestId, busy, error, deletionCode, deletionChallenge, deletionRetryAt,
                            )()
                            // The close callback only lowers the island's flag. The other
                            // arguments are the deletion states and the request function.
                            PhoneAccountDeletionCancelButton(
                                { accountDeletionOpen.value = false }, scope, accountRequest, deletionChallenge, busy, deletionProof,
                                error, deletionCode, deletionExpiresAt,
                            )()
                        }
                        // Disabled while busy. clearNativeSignIn runs only if logoutMemoSession
                        // returns without throwing, since both sit in the same block.
                        MemoAction(tr("Sign out", "退出登录"), !busy.value) {
                            phoneAppAct(scope, busy, error) {
                                logoutMemoSession(
                                    client, session, scope, homeNotice, withdrawalStatus, accountNotice, activity,
                                    accountGeneration, devices, devicesLoaded, deviceLoadFailed, notes, reminderNotes, headGroups,
                                    nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError, loadingMoreMemos, claim,
                                    paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove, archive, archiveAttempt,
                                    withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog, pairingRestore,
                                    editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter,
                                    pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial,
                                    checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                                    securityAction, draftName, firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen,
                                    accountDeletionOpen, signOutConfirm, error,
                                )
                                clearNativeSignIn(scope, activity)
                            }
                        }
                        // The screens, the new-memo action and the pairing prompt are drawn inside
                        // ErrorBanner, which also receives the shared error state.
                        ErrorBanner({
                            // The screens while they load or after a failed load, with Try Again.
                            if (!devicesLoaded.value || deviceLoadFailed.value) MemoPanel {
                                // Shown while screens are still loading or after a failed load. It
                                // receives the board mutex and the flags that Try Again needs.
                                DeviceLoadStatus(
                                    scope, boardRequests, client, activity, guideStep, timeZoneRoomId, homeNotice,
                                    withdrawalStatus, pairDialog, page, providerPending, accountNotice, draftName,
                                    firstScreenOwner, withdrawalKey, prefs, pairInput, deviceLoadFailed, session,
                                    accountGeneration, pendingBoardFilter, memoPageError, devicesLoaded, devices,
                                    withdrawalRevisions, claim, pairingRestore, paired, error, notes, detailsId, reminderNotes,
                                    notifications, soundReminders, editorSession, photoViewer, chooseMemoTargets, boardFilter,
                                    boardRevision, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
                                    loadingMoreMemos, providers, roomEditor, invitingRoom, remove, archive, archiveAttempt,
                                    withdrawTargetId, profile, profilePhoto, nameEditor, providerGeneration, commercialInitial,
                                    checkingCachedSession, sessionCheckFailed, providerConfigLoaded, providerConfigFailed,
                                    securityAction, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen,
                                    signOutConfirm, busy,
                                )(this)
                            }
                            // A new memo goes to the screens picked in its Send to, the first one to start with.
                            if (devices.value.isNotEmpty()) MemoAction(tr("Write a Memo", "写一条 Memo"), !busy.value) {
                                // Page 1 is set before the editor starts with no target screen.
                                page.intValue = 1
                                startEditor(devices, editorSession, photoViewer, error, target = null)
                            }
                            // One panel per screen. Each is labelled in the chosen language's
                            // locale and given the phone's time zone id as the default for the
                            // room.
                            devices.value.forEach { device ->
                                MemoPanel {
                                    PhoneIslandContent(
                                        device, Locale.forLanguageTag(MemoLanguage.tag), error, roomName, roomEditor, busy,
                                        ZoneId.systemDefault().id, timeZoneRoomId, pairInput, pairDialog, providers, invitingRoom,
                                        pairingRestore, claim, paired, disconnect,
                                    )(this)
                                }
                            }
                            // Another screen can be paired below the ones the account has.
                            if (devicesLoaded.value) MemoPanel {
                                // The connect prompt appears only after the screen list has
                                // loaded, so it is not offered while the status panel is showing.
                                with(PhoneAppConnectPrompt(busy, pairInput, error, pairDialog)) { Content() }
                            }
                        }, error)
                    }
                }
                // The pairing host sits in its own item, after the account block. It is given the
                // scanner, the camera launcher and the pairing states.
                item { PhonePairingHost(
                    current, activity, client, scope, scanner, camera, replacementRoom, withdrawalKey, prefs, boardRequests,
                    providers, session, homeNotice, withdrawalStatus, accountNotice, accountGeneration, devices, devicesLoaded,
                    deviceLoadFailed, notes, reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
                    memoPageError, loadingMoreMemos, claim, paired, guideStep, roomEditor, timeZoneRoomId, invitingRoom, remove,
                    archive, archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairDialog,
                    pairingRestore, editorSession, detailsId, photoViewer, profile, profilePhoto, nameEditor, boardFilter,
                    pendingBoardFilter, page, providerGeneration, providerPending, commercialInitial, checkingCachedSession,
                    sessionCheckFailed, providerConfigLoaded, providerConfigFailed, securityAction, draftName,
                    firstScreenOwner, aboutOpen, helpOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm,
                    error, busy, pairInput, notifications, soundReminders, boardRevision, roomName, disconnect,
                ) }
                // The detail panel follows the pairing host and shows only while detailsId matches
                // a loaded memo.
                if (detail != null) item {
                    MemoPanel {
                        // The photo is drawn only when the memo has an image hash, at full width
                        // and 160 dp high.
                        if (detail.imageHash != null) noteImage(detail, Modifier.fillMaxWidth().height(160.dp))
                        Text(detail.text, color = Ink)
                        // Each screen the memo went to, with its delivery state.
                        val deliveries = notes.value.filter { if (detail.groupId == null) it.id == detail.id else it.groupId == detail.groupId }
                        // Deliveries are the memo alone when it has no group, or every loaded note
                        // sharing its group id. A delivery whose screen is not in the list is
                        // skipped.
                        deliveries.forEach { delivery ->
                            val device = devices.value.firstOrNull { it.id == delivery.displayId } ?: return@forEach
                            DeviceIslandContent(
                                device, delivery.schedule, delivery, detail, deliveries, scope, client, activity, guideStep,
                                timeZoneRoomId, homeNotice, withdrawalStatus, pairDialog, page, providerPending, accountNotice,
                                draftName, firstScreenOwner, pairInput, providers, devices, session, busy, editorSession,
                                photoViewer, error, accountGeneration, devicesLoaded, deviceLoadFailed, notes, reminderNotes,
                                headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
                                loadingMoreMemos, claim, paired, roomEditor, invitingRoom, remove, archive, archiveAttempt,
                                withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairingRestore, detailsId, profile,
                                profilePhoto, nameEditor, boardFilter, pendingBoardFilter, providerGeneration,
                                commercialInitial, checkingCachedSession, sessionCheckFailed, providerConfigLoaded,
                                providerConfigFailed, securityAction, aboutOpen, helpOpen, feedbackOpen, followOpen,
                                accountDeletionOpen, signOutConfirm,
                            )(this)
                        }
                        // Closing only clears detailsId, which hides the panel because the detail
                        // lookup then returns null.
                        MemoAction(tr("Close", "关闭")) { detailsId.value = null }
                    }
                }
                item {
                    // The header shows the applied filter. Tapping it opens the dropdown, which
                    // lists the screens to filter by.
                    PhoneBoardHeader(boardFilter.value, choosingFilter)
                    DropdownMenu(choosingFilter.value, { choosingFilter.value = false }) {
                        PhoneAppDeviceMenuContent(filteredDisplay, choosingFilter, devices)
                    }
                }
                // Item keys are the groups' boardKey values. groupBy makes these distinct, so each
                // card keeps its own remembered state across refreshes.
                items(groups, key = { boardKey(it.first()) }) { group ->
                    val note = group.first()
                    // Each card's menu flag is remembered under that card's key, so opening one
                    // card's menu does not affect the others.
                    val menu = remember { mutableStateOf(false) }
                    PhoneBoardLazyItem {
                        MemoPanel {
                            // Screen names are looked up for each note in the group, and any
                            // unknown screen is dropped. The card shows as on if any note in the
                            // group is on. Withdraw records the note's screen before it opens the
                            // dialog, and the dialog reads that screen as the target.
                            PhoneBoardNoteColumn(
                                note, group.mapNotNull { n -> devices.value.firstOrNull { it.id == n.displayId }?.name }, group,
                                group.any(MemoNote::isOn), phoneMemoSizes[phoneMemoSize.intValue], busy.value, menu, note.authorId == current.user.id,
                                show = { detailsId.value = it.id }, photo = { n, modifier -> noteImage(n, modifier) },
                                edit = { startEditor(devices, editorSession, photoViewer, error, devices.value.firstOrNull { d -> d.id == it.displayId }, it, group) }, withdraw = { withdrawTargetId.value = it.displayId; remove.value = it },
                                archive = { archive.value = it },
                            )
                        }
                    }
                    // Restarts when the card's first note or the number of groups changes. Each
                    // run passes the first notes of all groups and this card's position among
                    // them.
                    LaunchedEffect(note.id, groups.size) { notesLoader(groups.map { it.first() }, groups.indexOf(group)) }
                }
                // The board's end speaks only of a list still loading, an empty one or a page still to come.
                if (!firstMemoPageLoaded.value || groups.isEmpty() || nextMemoCursor.value != null) item {
                    // Retry raises the refresh counter, which restarts the refresh loop. The row
                    // also learns whether more pages remain.
                    with(MemoBoardStatusItem(
                        firstMemoPageLoaded.value, memoPageError.value, { refreshes.intValue += 1 }, busy.value,
                        boardFilter.value, nextMemoCursor.value != null,
                    )) { invoke() }
                }
            }
            // A reminder chosen in the popup becomes the activity's reminder target, which the
            // reminder effect then opens once the screens are loaded.
            PhoneReminderPopup(accountBinding) { noteId, scopeHash ->
                activity.memoReminderTarget.value = MemoReminderTarget(noteId, scopeHash)
            }
            // Dismissing the sheet stops any sound preview before it closes.
            if (reminderSettings.value) ModalBottomSheet({ MemoReminders.stopPreview(); reminderSettings.value = false }, containerColor = Paper) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PhoneSheetContent(
                        activity, prefs, reminderPermission, reminderPreviewResult, notifications, soundReminders, error,
                        previewingReminder, reminderSettings,
                    )
                }
            }
            // A screen's room: invite links, open invitations and the people with access.
            invitingRoom.value?.let { room ->
                MemoRoomInviteDialog(room, client.json, { invitingRoom.value = null }, { path, method, body ->
                    client.call(path, method, body, current.accessToken)
                }) { invite ->
                    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invite.qr), null))
                }
            }
        } else {
            // The sign-in body branch serves both the signed-out state and a signed-in account
            // carrying out a security action.
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MemoMark()
                // Deletion messages appear only while signed out, so a security action never shows
                // them.
                if (current == null) {
                    MemoTitle(tr("Sign in to Memo", "登录 Memo"), tr("Send memos to the screens in your home.", "把留言发送到家里的屏幕。"))
                    // A deleted account's receipt, and its later status.
                    legacyDeletionNotice.value?.let { Text(it, color = SecondaryInk) }
                    // Only a status of "complete" is shown as deleted. Every other status,
                    // including an unknown one, is shown as still being deleted.
                    deletionReceipt.value?.let { stored ->
                        Text(
                            if (stored.receipt.status == "complete") tr("Your account was deleted.", "账号已删除。")
                            else tr("Your account is being deleted.", "账号正在删除。"),
                            color = SecondaryInk,
                        )
                        val statusToken = stored.receipt.statusToken
                        val install = stored.install
                        // A status check needs all three of these: a pending status, the server's
                        // status token and the install record stored with the receipt. A receipt
                        // lacking any one of them shows no button.
                        if (stored.receipt.status == "pending" && statusToken != null && install != null) {
                            MemoAction(tr("Check deletion status", "查看删除进度"), !busy.value) {
                                phoneAppAct(scope, busy, error) {
                                    // The check runs under phoneAppAct and is given the stored
                                    // receipt, the vault key and both receipt states.
                                    deletionStatusCheck(stored, client, statusToken, install, deletionReceiptKey, prefs, deletionReceipt, legacyDeletionNotice)
                                }
                            }
                        }
                    }
                }
                // The address is checked as it is typed, trimmed and matched against the
                // platform's email pattern. The current email is null when signed out. The form's
                // remembered states are passed last, so the body edits them directly.
                MemoCommercialAuthBody(
                    securityAction.value,
                    tr("Email", "邮箱"),
                    busy.value,
                    current?.user?.email,
                    Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches(),
                    publicOptions,
                    accountNotice,
                    scope,
                    client.json,
                    request,
                    onSession,
                    onUpdated,
                    true,
                    tr("Password", "密码"),
                    screen, email, errorMessage, purpose, seconds, currentEmailProof, challenge, retryAt, code,
                    password, confirmation, registeredEmailConflict, busy, proof, name,
                )
            }
        }
    }
}
