/*
 * Scrolls the auth screen to the top, except when an account exists and neither profile creation
 * nor the first screen applies.
 */
package app.lorsaza.memo

import androidx.compose.foundation.ScrollState

private suspend fun memoPhoneAuthScroll(accountId: String?, createProfile: Boolean, firstScreen: Boolean, authScroll: ScrollState) {
    if (accountId != null) {
        if (!createProfile) {
            if (!firstScreen) {
                return;
            }
        }
    }
    authScroll.scrollTo(0);
}
