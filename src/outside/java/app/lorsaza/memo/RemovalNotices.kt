/*
 * Shows the withdrawal status as a transient notice in removal mode.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable

private class RemovalNotices(val withdrawalStatus: PhoneNoticeState) {
@Composable fun Notices() { PhoneTransientNotice(withdrawalStatus, removal = true) }}
