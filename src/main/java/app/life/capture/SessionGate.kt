/*
 * Holds at most one active session token under the object's lock. activate replaces it with a new
 * random generation, use runs work only while the given token is still the active one, and pause
 * clears it before running a callback with the removed owner.
 */
package app.life.capture

import java.util.UUID

/** Tracks the active authenticated session; each activation gets a fresh generation. */
class SessionGate {
    private var active: SessionToken? = null

    @Synchronized
    fun activate(verifiedPrincipal: Principal) {
        active = SessionToken(verifiedPrincipal, UUID.randomUUID())
    }

    @Synchronized
    internal fun current(): SessionToken = active ?: throw SessionUnavailable()

    @Synchronized
    internal fun <T> use(
        token: SessionToken = current(),
        block: (Principal) -> T,
    ): T {
        if (active != token) throw SessionUnavailable()
        return block(token.owner)
    }

    @Synchronized
    internal fun pause(block: (Principal) -> Unit) {
        val removed = active
        active = null
        removed?.let { block(it.owner) }
    }
}
