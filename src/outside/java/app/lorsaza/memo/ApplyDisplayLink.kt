package app.lorsaza.memo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Starts a new sync attempt for [displayId] on [link]: bumps the generation,
 * records the link, marks the display offline and updates the weather network.
 */
suspend fun applyDisplayLink(
    link: DisplayLink,
    displayId: String,
    generation: MutableLongState,
    syncAttemptState: MutableState<DisplaySyncAttempt?>,
    syncLinkState: MutableState<DisplayLink?>,
    onlineState: MutableState<Boolean>,
    weatherNetworkState: MutableState<String?>,
    recoveryState: MutableState<DisplayRecovery?>,
) {
    // The generation is bumped before the attempt is built, so every call gets a new number: a
    // generation of 4 yields attempt 5.
    val attempt = generation.longValue.inc().also { generation.longValue = it }.let { DisplaySyncAttempt(displayId, it) }
    syncAttemptState.value = attempt
    syncLinkState.value = link
    onlineState.value = false
    weatherNetworkState.value = link.network?.toString()
    // While a recovery is pending, rebind it to the new attempt with the link's current issue.
    if (recoveryState.value != null) {
        // Captive is checked first, so a captive link that is also unvalidated reports sign-in; a
        // validated, non-captive link clears the issue.
        val recoveryIssue = when { link.captive -> ReconnectIssue.SIGN_IN_TO_NETWORK; !link.validated -> ReconnectIssue.NO_NETWORK; else -> null }
        recoveryState.value = DisplayRecovery(attempt, issue = recoveryIssue)
    }
}
