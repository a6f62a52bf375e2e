/*
 * Four sign-in states; the browser coordinator raises failures that carry LOGIN_REQUIRED or
 * UNAVAILABLE.
 */
package app.life.capture

enum class NativeAuthStatus {
    DISABLED,
    LOGIN_REQUIRED,
    ACTIVE,
    UNAVAILABLE,
}
