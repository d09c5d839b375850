/*
 * Changes the phone app's Compose state in response to account, intro and note actions. The class
 * receives its screen state as MutableState holders, plain flags and activity result launchers,
 * and it is itself a function of three nullable arguments. The companion helpers have no instance,
 * so each one gets every holder it reads or writes as an explicit parameter, and callers must pass
 * the same holder objects the screen reads. The intro helpers share one rule: ending the intro
 * sets firstScreenOwner to null and writes the "intro" preference as true, and some of them then
 * open pairing. The credential and note helpers pass most of the state on to saveSession and
 * startEditor.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// This file shows part of the class PhoneAppHandlers. This part holds the properties
// it declares, its constructor, and the handlers for account updates, intro steps
// and note editing. The other parts hold its other members, among them invoke and
// the properties kept from these constructor parameters:
//   photo, uploadingPhoto, roomName, phoneTimeZone, disconnect,
//   phoneMemoSize, avatar, textSizeDialog, reminderSettings
internal class PhoneAppHandlers(
        val authWelcome: Boolean,
        val boardPage: Boolean,
        val visibleEditor: Editor?,
        val screenScroll: ScrollState,
        val editor: Editor?,
        val client: MemoClient,
        val chooseLanguage: MutableState<Boolean>,
        val scope: CoroutineScope,
        val providerPending: MutableState<Boolean>,
        val prefs: SharedPreferences,
        val activity: MainActivity,
        val guideStep: MutableIntState,
        val timeZoneRoomId: MutableState<String?>,
        val homeNotice: PhoneNoticeState,
        val withdrawalStatus: PhoneNoticeState,
        val pairDialog: MutableState<Boolean>,
        val page: MutableIntState,
        val accountNotice: PhoneNoticeState,
        val draftName: MutableState<String>,
        val firstScreenOwner: MutableState<String?>,
        val authFocus: FocusManager,
        val authKeyboard: SoftwareKeyboardController?,
        val authScroll: ScrollState,
        val createProfile: Boolean,
        val firstScreen: Boolean,
        val pairInput: MutableState<String>,
        val preview: Boolean,
        val boardScroll: LazyListState,
        val boardRequests: Mutex,
        val withdrawalKey: String?,
        val accountId: String?,
        val pairingOpen: Boolean,
        val notes: MutableState<List<MemoNote>?>,
        val detailsId: MutableState<String?>,
        val session: MutableState<MemoSession?>,
        val commercialInitial: MutableState<MemoCommercialResult?>,
        val providers: MutableState<MemoProviders?>,
        val providerConfigLoaded: MutableState<Boolean>,
        val providerConfigFailed: MutableState<Boolean>,
        val busy: MutableState<Boolean>,
        val error: MutableState<String?>,
        val helpOpen: MutableState<Boolean>,
        val providerGeneration: MutableLongState,
        val accountGeneration: MutableLongState,
        val devices: MutableState<List<MemoDisplay>>,
        val devicesLoaded: MutableState<Boolean>,
        val deviceLoadFailed: MutableState<Boolean>,
        val reminderNotes: MutableState<List<MemoNote>>,
        val headGroups: MutableState<List<String>>,
        val nextMemoCursor: MutableState<String?>,
        val loadedOlderMemos: MutableState<Boolean>,
        val firstMemoPageLoaded: MutableState<Boolean>,
        val memoPageError: MutableState<String?>,
        val loadingMoreMemos: MutableState<Boolean>,
        val claim: MutableState<MemoClaim?>,
        val paired: MutableState<MemoDisplay?>,
        val roomEditor: MutableState<MemoDisplay?>,
        val invitingRoom: MutableState<MemoDisplay?>,
        val remove: MutableState<MemoNote?>,
        val archive: MutableState<MemoNote?>,
        val archiveAttempt: MutableState<MemoArchiveAttempt?>,
        val withdrawTargetId: MutableState<String?>,
        val withdrawalRevisions: MutableState<Map<String, Int>>,
        val chooseMemoTargets: MutableState<Boolean>,
        val pairingRestore: MutableState<MemoDisplay?>,
        val editorSession: MutableState<MemoEditorSession?>,
        val photoViewer: MutableState<Boolean>,
        val profile: MutableState<PhoneProfile?>,
        val profilePhoto: MutableState<ByteArray?>,
        val nameEditor: MutableState<Boolean>,
        val boardFilter: MutableState<MemoBoardFilter>,
        val pendingBoardFilter: MutableState<MemoBoardFilter>,
        val checkingCachedSession: MutableState<Boolean>,
        val sessionCheckFailed: MutableState<Boolean>,
        val securityAction: MutableState<MemoSecurityAction?>,
        val aboutOpen: MutableState<Boolean>,
        val feedbackOpen: MutableState<Boolean>,
        val followOpen: MutableState<Boolean>,
        val accountDeletionOpen: MutableState<Boolean>,
        val signOutConfirm: MutableState<Boolean>,
        val deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
        val legacyDeletionNotice: MutableState<String?>,
        val deletionReceiptKey: String,
        val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
        val camera: ManagedActivityResultLauncher<String, Boolean>,
        val notifications: MutableState<Boolean>,
        val soundReminders: MutableState<Boolean>,
        val boardRevision: MutableLongState,
        photo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        val photoRequest: PickVisualMediaRequest,
        uploadingPhoto: MutableState<Boolean>,
        roomName: MutableState<String>,
        phoneTimeZone: String,
        disconnect: MutableState<MemoDisplay?>,
        phoneMemoSize: MutableIntState,
        avatar: ManagedActivityResultLauncher<String, Uri?>,
        textSizeDialog: MutableState<Boolean>,
        reminderSettings: MutableState<Boolean>,
    ) : (Any?, Any?, Any?) -> Unit {

    // These helpers live in the companion object, so they see only the holders passed to them and
    // nothing held by an instance; a holder that is not passed in cannot be changed here.
    companion object {
        /**
         * Clears every copy of a stored deletion receipt: the vault entry under key, the receipt
         * and the legacy notice held in state, and the memo_deletion_receipt_notice preference.
         * After it returns, none of those four places holds the receipt or its notice.
         */
        private fun clearDeletionReceipt(
            client: MemoClient,
            key: String,
            prefs: SharedPreferences,
            deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
            legacyDeletionNotice: MutableState<String?>,
        ) {
            // Writes null under the caller's key in client.vault before the state is touched; the
            // key has to be the one the receipt was stored under, or the stored entry is left as
            // it was.
            client.vault.set(key, null)
            // Both holders are set to null, so a composable that reads either one shows neither
            // the receipt nor the legacy notice text.
            deletionReceipt.value = null
            legacyDeletionNotice.value = null
            // SharedPreferences.apply writes the removal asynchronously and reports no failure;
            // the in-memory state above is already cleared either way.
            prefs.edit().remove("memo_deletion_receipt_notice").apply()
        }

        // A non-null email means the email address changed; null means the password changed.
        private fun onCredentialsUpdated(
            accountNotice: PhoneNoticeState,
            profile: MutableState<PhoneProfile?>,
            session: MutableState<MemoSession?>,
            client: MemoClient,
            scope: CoroutineScope,
            homeNotice: PhoneNoticeState,
            withdrawalStatus: PhoneNoticeState,
            activity: MainActivity,
            accountGeneration: MutableLongState,
            notes: MutableState<List<MemoNote>?>,
            detailsId: MutableState<String?>,
            commercialInitial: MutableState<MemoCommercialResult?>,
            providers: MutableState<MemoProviders?>,
            providerConfigLoaded: MutableState<Boolean>,
            providerConfigFailed: MutableState<Boolean>,
            busy: MutableState<Boolean>,
            error: MutableState<String?>,
            helpOpen: MutableState<Boolean>,
            devices: MutableState<List<MemoDisplay>>,
            devicesLoaded: MutableState<Boolean>,
            deviceLoadFailed: MutableState<Boolean>,
            reminderNotes: MutableState<List<MemoNote>>,
            guideStep: MutableIntState,
            headGroups: MutableState<List<String>>,
            nextMemoCursor: MutableState<String?>,
            loadedOlderMemos: MutableState<Boolean>,
            firstMemoPageLoaded: MutableState<Boolean>,
            memoPageError: MutableState<String?>,
            loadingMoreMemos: MutableState<Boolean>,
            claim: MutableState<MemoClaim?>,
            paired: MutableState<MemoDisplay?>,
            roomEditor: MutableState<MemoDisplay?>,
            invitingRoom: MutableState<MemoDisplay?>,
            remove: MutableState<MemoNote?>,
            archive: MutableState<MemoNote?>,
            archiveAttempt: MutableState<MemoArchiveAttempt?>,
            withdrawTargetId: MutableState<String?>,
            withdrawalRevisions: MutableState<Map<String, Int>>,
            chooseMemoTargets: MutableState<Boolean>,
            pairingRestore: MutableState<MemoDisplay?>,
            editorSession: MutableState<MemoEditorSession?>,
            page: MutableIntState,
            providerGeneration: MutableLongState,
            profilePhoto: MutableState<ByteArray?>,
            nameEditor: MutableState<Boolean>,
            boardFilter: MutableState<MemoBoardFilter>,
            pendingBoardFilter: MutableState<MemoBoardFilter>,
            checkingCachedSession: MutableState<Boolean>,
            sessionCheckFailed: MutableState<Boolean>,
            securityAction: MutableState<MemoSecurityAction?>,
            aboutOpen: MutableState<Boolean>,
            feedbackOpen: MutableState<Boolean>,
            followOpen: MutableState<Boolean>,
            accountDeletionOpen: MutableState<Boolean>,
            signOutConfirm: MutableState<Boolean>,
            deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
            legacyDeletionNotice: MutableState<String?>,
            photoViewer: MutableState<Boolean>,
            pairInput: MutableState<String>,
            email: String?,
        ) {
            // Only an email change touches the profile and the session. For a password change,
            // email is null, so this block is skipped and only the notice and the securityAction
            // reset below run.
            if (email != null) {
                // copy keeps every other profile field. If no profile is loaded, the safe call
                // yields null and the holder stays null.
                profile.value = profile.value?.copy(email = email)
                // Reads the holder once into a local so that the null check and the copy below use
                // the same value; session.value is a property of a state holder, so it could not
                // be smart-cast directly.
                val current = session.value
                // With no session, only the profile gets the new email and nothing is saved.
                if (current != null) {
                    // Passes saveSession a copy of the session whose nested user carries the new
                    // email, with all other session and user fields unchanged, together with every
                    // state holder it may reset. For example, a session whose user has an old
                    // email is saved as the same session, differing only in user.email.
                    saveSession(session, client, scope, homeNotice, withdrawalStatus, accountNotice, activity,
                        accountGeneration, notes, detailsId, commercialInitial, providers, providerConfigLoaded,
                        providerConfigFailed, busy, error, helpOpen, devices, devicesLoaded, deviceLoadFailed,
                        reminderNotes, guideStep, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded,
                        memoPageError, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, remove, archive,
                        archiveAttempt, withdrawTargetId, profile, withdrawalRevisions, chooseMemoTargets,
                        pairingRestore, editorSession, page, providerGeneration, profilePhoto, nameEditor,
                        boardFilter, pendingBoardFilter, checkingCachedSession, sessionCheckFailed, securityAction,
                        aboutOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, deletionReceipt,
                        legacyDeletionNotice, photoViewer, pairInput,
                        current.copy(user = current.user.copy(email = email)))
                }
            }
            // The message is chosen by the same null test as above: null shows the password
            // message and non-null shows the email message. Each branch passes tr an English text
            // and a second text.
            accountNotice.show(
                if (email == null) tr("Password updated.", "\u5bc6\u7801\u5df2\u66f4\u65b0\u3002")
                else tr("Email address updated.", "\u90ae\u7bb1\u5730\u5740\u5df2\u66f4\u65b0\u3002")
            )
            // Resets securityAction to null only after the save and the notice, whatever action
            // was set before.
            securityAction.value = null
        }

        /**
         * Moves the intro guide one step forward; a call made from step 2 or higher ends the guide
         * and opens pairing instead. guideStep is -1 once the guide has ended.
         */
        private fun advanceIntroStep(
            prefs: SharedPreferences,
            guideStep: MutableIntState,
            firstScreenOwner: MutableState<String?>,
            pairDialog: MutableState<Boolean>,
            pairInput: MutableState<String>,
            paired: MutableState<MemoDisplay?>,
            pairingRestore: MutableState<MemoDisplay?>,
            claim: MutableState<MemoClaim?>,
            error: MutableState<String?>,
        ) {
            // Any step below 2 is incremented. For example, 1 becomes 2, and the next call, made
            // with 2, takes the else branch. A step of -1 is also below 2 and becomes 0 here, so a
            // call made after the guide has ended puts guideStep back to 0.
            if (guideStep.value < 2) guideStep.value = 1 + guideStep.value
            else {
                // -1 marks the guide as ended; finishIntro writes the same value.
                guideStep.value = -1
                // Clears the first-screen owner; finishIntro, finishIntroAndPair and dismissIntro
                // do the same whenever they end the intro.
                firstScreenOwner.value = null
                // Writes intro=true to the shared preferences, so the ended intro is still
                // recorded after the process restarts. apply saves in the background.
                prefs.edit().putBoolean("intro", true).apply()
                // The last step leads directly into openPairing, with the pairing holders and the
                // error holder passed through unchanged.
                openPairing(pairDialog, pairInput, paired, pairingRestore, claim, error)
            }
        }

        /**
         * Ends the guide at any step. Like the final branch of advanceIntroStep, it sets guideStep
         * to -1, clears firstScreenOwner and writes intro=true, but it does not open pairing.
         */
        private fun finishIntro(
            prefs: SharedPreferences,
            guideStep: MutableIntState,
            firstScreenOwner: MutableState<String?>,
        ) {
            guideStep.value = -1
            firstScreenOwner.value = null
            // The preference write is the same as in the other intro helpers, so every way out of
            // the intro leaves intro=true stored.
            prefs.edit().putBoolean("intro", true).apply()
        }

        /**
         * Ends the intro and opens pairing but leaves guideStep untouched, unlike advanceIntroStep
         * and finishIntro, which set it to -1.
         */
        private fun finishIntroAndPair(
            prefs: SharedPreferences,
            firstScreenOwner: MutableState<String?>,
            pairDialog: MutableState<Boolean>,
            pairInput: MutableState<String>,
            paired: MutableState<MemoDisplay?>,
            pairingRestore: MutableState<MemoDisplay?>,
            claim: MutableState<MemoClaim?>,
            error: MutableState<String?>,
        ) {
            firstScreenOwner.value = null
            prefs.edit().putBoolean("intro", true).apply()
            // Pairing opens only after firstScreenOwner is cleared and the preference is written,
            // the same order as in advanceIntroStep.
            openPairing(pairDialog, pairInput, paired, pairingRestore, claim, error)
        }

        /**
         * Records the intro as seen and frees the first screen, but leaves guideStep and pairing
         * alone, so a guide step in progress keeps its value.
         */
        private fun dismissIntro(prefs: SharedPreferences, firstScreenOwner: MutableState<String?>) {
            firstScreenOwner.value = null
            prefs.edit().putBoolean("intro", true).apply()
        }

        // Accessors for a Boolean state that invoke reads and writes through a delegate.
        fun readFlag(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Assigns straight to the state holder, so composables that read it pick up the new value
         * on their next recomposition.
         */
        fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Forwards every holder unchanged to startEditor. The note is the first parameter here but
         * the last argument in that call.
         */
        private fun openEditorForNote(
            note: MemoNote,
            notes: MutableState<List<MemoNote>?>,
            detailsId: MutableState<String?>,
            session: MutableState<MemoSession?>,
            commercialInitial: MutableState<MemoCommercialResult?>,
            providers: MutableState<MemoProviders?>,
            providerConfigLoaded: MutableState<Boolean>,
            providerConfigFailed: MutableState<Boolean>,
            providerGeneration: MutableLongState,
            client: MemoClient,
            scope: CoroutineScope,
            homeNotice: PhoneNoticeState,
            withdrawalStatus: PhoneNoticeState,
            accountNotice: PhoneNoticeState,
            activity: MainActivity,
            busy: MutableState<Boolean>,
            error: MutableState<String?>,
            helpOpen: MutableState<Boolean>,
            devices: MutableState<List<MemoDisplay>>,
            devicesLoaded: MutableState<Boolean>,
            deviceLoadFailed: MutableState<Boolean>,
            reminderNotes: MutableState<List<MemoNote>>,
            headGroups: MutableState<List<String>>,
            nextMemoCursor: MutableState<String?>,
            loadedOlderMemos: MutableState<Boolean>,
            firstMemoPageLoaded: MutableState<Boolean>,
            memoPageError: MutableState<String?>,
            guideStep: MutableIntState,
            loadingMoreMemos: MutableState<Boolean>,
            claim: MutableState<MemoClaim?>,
            paired: MutableState<MemoDisplay?>,
            roomEditor: MutableState<MemoDisplay?>,
            invitingRoom: MutableState<MemoDisplay?>,
            remove: MutableState<MemoNote?>,
            archive: MutableState<MemoNote?>,
            archiveAttempt: MutableState<MemoArchiveAttempt?>,
            withdrawTargetId: MutableState<String?>,
            withdrawalRevisions: MutableState<Map<String, Int>>,
            chooseMemoTargets: MutableState<Boolean>,
            pairingRestore: MutableState<MemoDisplay?>,
            editorSession: MutableState<MemoEditorSession?>,
            photoViewer: MutableState<Boolean>,
            profile: MutableState<PhoneProfile?>,
            profilePhoto: MutableState<ByteArray?>,
            nameEditor: MutableState<Boolean>,
            page: MutableIntState,
            accountGeneration: MutableLongState,
            boardFilter: MutableState<MemoBoardFilter>,
            pendingBoardFilter: MutableState<MemoBoardFilter>,
            checkingCachedSession: MutableState<Boolean>,
            sessionCheckFailed: MutableState<Boolean>,
            securityAction: MutableState<MemoSecurityAction?>,
            aboutOpen: MutableState<Boolean>,
            feedbackOpen: MutableState<Boolean>,
            followOpen: MutableState<Boolean>,
            accountDeletionOpen: MutableState<Boolean>,
            signOutConfirm: MutableState<Boolean>,
            deletionReceipt: MutableState<PhoneStoredDeletionReceipt?>,
            legacyDeletionNotice: MutableState<String?>,
            timeZoneRoomId: MutableState<String?>,
            pairDialog: MutableState<Boolean>,
            pairInput: MutableState<String>,
            draftName: MutableState<String>,
        ) {
            // All arguments are positional, and many share a type, such as the
            // MutableState<Boolean> flags, so swapping two of them would still compile. Keep this
            // order matched to startEditor's parameter list whenever a holder is added or removed.
            startEditor(notes, detailsId, session, commercialInitial, providers, providerConfigLoaded,
                providerConfigFailed, providerGeneration, client, scope, homeNotice, withdrawalStatus,
                accountNotice, activity, busy, error, helpOpen, devices, devicesLoaded, deviceLoadFailed,
                reminderNotes, headGroups, nextMemoCursor, loadedOlderMemos, firstMemoPageLoaded, memoPageError,
                guideStep, loadingMoreMemos, claim, paired, roomEditor, invitingRoom, remove, archive,
                archiveAttempt, withdrawTargetId, withdrawalRevisions, chooseMemoTargets, pairingRestore,
                editorSession, photoViewer, profile, profilePhoto, nameEditor, page, accountGeneration,
                boardFilter, pendingBoardFilter, checkingCachedSession, sessionCheckFailed, securityAction,
                aboutOpen, feedbackOpen, followOpen, accountDeletionOpen, signOutConfirm, deletionReceipt,
                legacyDeletionNotice, timeZoneRoomId, pairDialog, pairInput, draftName, note)
        }

        /**
         * Makes the note the archive target and drops any earlier archive attempt. A repeated call
         * with the same note still clears the attempt.
         */
        private fun selectNote(
            note: MemoNote,
            archiveAttempt: MutableState<MemoArchiveAttempt?>,
            archive: MutableState<MemoNote?>,
        ) {
            // archiveAttempt is cleared before archive is set, so the new target is never shown
            // alongside the result of an attempt made for a previous note.
            archiveAttempt.value = null
            archive.value = note
        }
    }
}
