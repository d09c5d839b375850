/*
 * Enumerates the authentication screens as plain constants with no attached data or behavior.
 */
package app.lorsaza.memo

enum class AuthScreen {
    EMAIL,
    PASSWORD_SIGN_IN,
    CODE,
    PASSWORD_SET,
    PROFILE,
    NEW_EMAIL,
}
