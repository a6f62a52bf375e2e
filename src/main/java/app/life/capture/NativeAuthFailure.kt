/*
 * Carries the status that a failed auth step maps to, and only LOGIN_REQUIRED or UNAVAILABLE are
 * accepted.
 */
package app.life.capture

class NativeAuthFailure(val status: NativeAuthStatus) : RuntimeException(
    "Native authentication unavailable",
) {
    init {
        require(
            status == NativeAuthStatus.LOGIN_REQUIRED ||
                status == NativeAuthStatus.UNAVAILABLE,
        )
    }
}
