/*
 * Lists account settings rows for email, password change and account deletion, each gated by
 * provider flags on the shared PhoneReaderState. A tap only sets a state field (securityAction or
 * accountDeletionOpen) for other code to react to, after first clearing the account notice or the
 * error.
 */
package app.lorsaza.memo

import androidx.compose.runtime.Composable

@Composable
internal fun PhoneSettingsColumn(
    reader: PhoneReaderState,
    accountNotice: PhoneNoticeState,
) {
    // The email shown is the profile email, falling back to the session user's email and then to
    // an empty string.
    PhoneSettingRow(
        title = tr("Email address", "邮箱地址"),
        icon = R.drawable.memo_proto_mail,
        value = reader.profile?.email ?: reader.session?.user?.email.orEmpty(),
        onClick = if (reader.providers.commercialAuth) {
            {
                accountNotice.clear()
                reader.securityAction = MemoSecurityAction.EMAIL
            }
        } else {
            // With a null onClick the email row is passed no tap action.
            null
        },
    )
    if (reader.providers.commercialAuth) {
        PhoneSettingRow(
            title = tr("Change password", "更改密码"),
            icon = R.drawable.memo_vpn_key,
            onClick = {
                accountNotice.clear()
                reader.securityAction = MemoSecurityAction.PASSWORD
            },
        )
    }
    if (reader.providers.commercialOperations) {
        PhoneSettingRow(
            title = tr("Delete account", "删除账号"),
            icon = R.drawable.memo_proto_trash,
            onClick = {
                reader.setError(null)
                reader.accountDeletionOpen = true
            },
        )
    }
}
