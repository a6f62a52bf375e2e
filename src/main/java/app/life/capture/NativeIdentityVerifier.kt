/*
 * Resolves an access token into a Principal under a given configuration.
 */
package app.life.capture

interface NativeIdentityVerifier {
    fun verify(config: NativeAuthConfig, accessToken: String): Principal
}
