/*
 * Holds a token pair with its expiry and checks them when built, so an instance cannot exist with
 * empty or whitespace-bearing tokens.
 */
package app.life.capture

data class NativeAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtEpochSeconds: Long,
) {
    init {
        require(accessToken.isValidToken())
        refreshToken?.let { require(it.isValidToken()) }
        require(expiresAtEpochSeconds > 0)
    }

    /**
     * Keeps token values out of any string form of the object, such as log output.
     */
    override fun toString(): String = "NativeAuthTokens(redacted)"
}

/**
 * Accepts 1 to 16,384 characters, none of them a control character, space or DEL; for example "a
 * b" fails on its space.
 */
private fun String.isValidToken(): Boolean =
    length in 1..16_384 && none { character -> character.code <= 0x20 || character.code == 0x7f }
