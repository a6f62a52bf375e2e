/*
 * The current-aware overloads default to the plain ones and ignore the callback, so an
 * implementation need only supply the two-argument forms.
 */
package app.life.capture

interface NativeAuthProtocol {
    fun authenticate(
        config: NativeAuthConfig,
        current: () -> Boolean,
    ): NativeAuthTokens = authenticate(config)

    fun refresh(
        config: NativeAuthConfig,
        refreshToken: String,
        current: () -> Boolean,
    ): NativeAuthTokens = refresh(config, refreshToken)

    fun authenticate(config: NativeAuthConfig): NativeAuthTokens
    fun refresh(config: NativeAuthConfig, refreshToken: String): NativeAuthTokens
}
