/*
 * Lists authentication purposes, each with a fixed string id distinct from its enum name, e.g.
 * RECOVERY has id password_recovery.
 */
package app.lorsaza.memo

enum class AuthPurpose(
    val id: String,
) {
    EMAIL_SIGN_IN("email_sign_in"),
    EMAIL_REGISTRATION("email_registration"),
    RECOVERY("password_recovery"),
    CHANGE_PASSWORD("change_password"),
    CURRENT_EMAIL("change_email_current"),
    NEW_EMAIL("change_email_new"),
}
