/*
 * Pairs an owner with a bearer string that is non-blank, at most 16,384 chars, and free of spaces,
 * control characters and DEL; toString redacts it.
 */
package app.life.capture

class VerifiedCredential internal constructor(val owner: Principal, internal val bearer: String) {
    init { require(bearer.isNotBlank() && bearer.length <= 16_384 && bearer.none { it.code <= 32 || it.code == 127 }) }
    override fun toString(): String = "VerifiedCredential(redacted)"
}
