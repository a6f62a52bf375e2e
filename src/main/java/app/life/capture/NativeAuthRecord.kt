/*
 * Pairs a verified principal with its tokens, as committed by the controller and written to the
 * store.
 */
package app.life.capture

data class NativeAuthRecord(
    val owner: Principal,
    val tokens: NativeAuthTokens,
)
