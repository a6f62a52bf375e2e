/*
 * Keeps one signed-in native credential and its status, with every field read and written under
 * `lock`. The login, restore and refresh calls each capture the current `generation` UUID, run the
 * protocol and identity calls outside the lock, and then commit through `perform` only if that
 * UUID is unchanged. Because `invalidate` replaces the UUID, a logout, a rejection or a newer
 * attempt makes any result still in flight be dropped. Restore and refresh also pass through
 * `serialized`, so only one of them runs at a time. `credentialFor` hands out the issued
 * credential, refreshing it first when it is within 30 seconds of expiry.
 */
package app.life.capture

import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class NativeAuthController(
    private val config: NativeAuthConfig?,
    private val protocol: NativeAuthProtocol,
    private val identity: NativeIdentityVerifier,
    private val store: NativeAuthStore,
    private val sessions: NativeAuthSession,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) : VerifiedCredentialProvider {

    // Guards generation, record, issued and currentStatus; it is held only briefly and never
    // around protocol or identity calls.
    private val lock = Any()
    // Taken only by restore and refresh via serialized; login does not wait on it.
    private val refreshLock = ReentrantLock()
    // Identifies the attempt that may still commit; any result tagged with an older value is
    // discarded.
    private var generation = UUID.randomUUID()
    private var record: NativeAuthRecord? = null
    private var issued: VerifiedCredential? = null
    private var currentStatus =
        if (config == null) NativeAuthStatus.DISABLED else NativeAuthStatus.LOGIN_REQUIRED

    init {
        // Sessions start paused; activate is called only from perform, once a credential is
        // issued.
        sessions.pause()
    }

    fun status(): NativeAuthStatus = synchronized(lock) { currentStatus }

    fun login(admitted: () -> Boolean = { true }): NativeAuthStatus {
        val local = config ?: return NativeAuthStatus.DISABLED
        val attempt = synchronized(lock) {
            // A return inside synchronized returns from login itself, so a refused admission
            // leaves state untouched.
            if (!admitted()) return currentStatus
            // Invalidating first stops older in-flight attempts from committing, and clearing the
            // store keeps a later restore from reviving old tokens.
            invalidate()
            try {
                store.clear()
            } catch (_: Exception) {
                // If the store cannot be cleared, login reports UNAVAILABLE without calling the
                // protocol.
                currentStatus = NativeAuthStatus.UNAVAILABLE
                return currentStatus
            }
            generation
        }
        return perform(attempt) {
            ensureCurrent(attempt)
            // The callback lets the protocol stop early once this attempt is superseded; the
            // default protocol overload ignores it.
            val tokens = protocol.authenticate(local) { isCurrent(attempt) }
            verify(local, tokens, null, attempt)
        }
    }

    fun restore(admitted: () -> Boolean = { true }): NativeAuthStatus = serialized {
        val local = config ?: return@serialized NativeAuthStatus.DISABLED
        val attempt = synchronized(lock) {
            if (!admitted()) return@serialized currentStatus
            invalidate()
            generation
        }
        perform(attempt) {
            // No stored record means LOGIN_REQUIRED, which perform records and answers by clearing
            // the store.
            val stored = store.read() ?: throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
            ensureCurrent(attempt)
            val storedTokens = stored.tokens
            // Tokens are reused only beyond a 30-second margin: with expiry 1000, now 960 gives
            // 1000 > 990 and keeps them, while now 975 refreshes.
            val tokens = if (storedTokens.expiresAtEpochSeconds > now() + 30) {
                storedTokens
            } else {
                protocol.refresh(
                    config = local,
                    refreshToken = storedTokens.refreshToken
                        ?: throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED),
                    current = { isCurrent(attempt) },
                )
            }
            // Passing the stored owner makes verify reject refreshed tokens that belong to a
            // different principal.
            verify(local, tokens, stored.owner, attempt)
        }
    }

    fun refresh(): NativeAuthStatus = refresh(force = true)

    private fun refresh(force: Boolean): NativeAuthStatus = serialized {
        val local = config ?: return@serialized NativeAuthStatus.DISABLED
        val starting = synchronized(lock) {
            // With nothing loaded, there is nothing to refresh, and the current status is returned
            // without a network call.
            val loaded = record ?: return@serialized currentStatus
            // Unforced refreshes come only from credentialFor and are skipped if another caller
            // already refreshed while this one waited for refreshLock.
            if (!force && issued != null && loaded.tokens.expiresAtEpochSeconds > now() + 30) {
                return@serialized currentStatus
            }
            // The generation is captured together with the record so the refresh commits only
            // against the state it started from.
            generation to loaded
        }
        perform(starting.first) {
            val refresh = starting.second.tokens.refreshToken
                ?: throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
            ensureCurrent(starting.first)
            val tokens = protocol.refresh(local, refresh) { isCurrent(starting.first) }
            verify(local, tokens, starting.second.owner, starting.first)
        }
    }

    override fun credentialFor(owner: Principal): VerifiedCredential? {
        val needsRefresh = synchronized(lock) {
            // A null result tells the caller there is no usable credential: no record, a different
            // owner, or nothing issued.
            val active = record ?: return null
            if (active.owner != owner || issued == null) return null
            active.tokens.expiresAtEpochSeconds <= now() + 30
        }
        // Refresh runs without the lock and its status is ignored; the second check decides what
        // is returned.
        if (needsRefresh) refresh(force = false)
        return synchronized(lock) {
            val credential = issued
            if (
                credential == null ||
                credential.owner != owner ||
                (record?.tokens?.expiresAtEpochSeconds ?: 0L) <= now() + 30
            ) null
            else credential
        }
    }

    override fun reject(credential: VerifiedCredential): Boolean = synchronized(lock) {
        // Identity comparison: only the exact instance currently issued can be rejected; an
        // earlier instance returns false.
        if (issued !== credential) return false
        invalidate()
        try {
            store.clear()
        } catch (_: Exception) {
            currentStatus = NativeAuthStatus.UNAVAILABLE
        }
        true
    }

    fun logout() {
        synchronized(lock) {
            invalidate()
            try {
                store.clear()
            } catch (_: Exception) {
                currentStatus = NativeAuthStatus.UNAVAILABLE
            }
        }
    }

    private fun ensureCurrent(attempt: UUID) {
        // The IllegalStateException aborts the work; perform then sees the changed generation and
        // returns the status unchanged.
        synchronized(lock) { check(attempt == generation) }
    }

    private fun isCurrent(attempt: UUID): Boolean {
        return synchronized(lock) { attempt == generation }
    }

    fun publicStatus(): Map<String, String> = synchronized(lock) {
        val map = mutableMapOf("status" to currentStatus.name.lowercase())
        // An ACTIVE status is reported as "unavailable" when the session has no generation to
        // expose.
        if (currentStatus == NativeAuthStatus.ACTIVE) {
            val session = sessions.generation()
            if (session == null) {
                map["status"] = "unavailable"
            } else {
                map["session_generation"] = session
            }
        }
        map
    }

    private fun verify(
        local: NativeAuthConfig,
        tokens: NativeAuthTokens,
        expected: Principal?,
        attempt: UUID,
    ): NativeAuthRecord {
        ensureCurrent(attempt)
        // The lazy message lambda throws, so a failed check surfaces as
        // NativeAuthFailure(LOGIN_REQUIRED) rather than IllegalArgumentException.
        require(tokens.expiresAtEpochSeconds > now() + 30) {
            throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
        }
        // The owner comes from verifying the access token, not from the stored record.
        val owner = identity.verify(local, tokens.accessToken)
        if (expected != null && owner != expected) {
            throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
        }
        return NativeAuthRecord(owner, tokens)
    }

    private fun perform(
        attempt: UUID,
        work: () -> NativeAuthRecord,
    ): NativeAuthStatus {
        return try {
            val next = work()
            synchronized(lock) {
                // A newer attempt or a logout superseded this one.
                if (attempt != generation) return currentStatus
                // Checked again because time passed while the work ran outside the lock.
                require(next.tokens.expiresAtEpochSeconds > now() + 30) {
                    throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
                }
                // The write comes before any field changes; if it throws, the catch branch
                // invalidates, and unless it was a NativeAuthFailure the status is UNAVAILABLE.
                store.write(next)
                // The session is activated only on the move from nothing issued; a refresh that
                // replaces a credential leaves the session alone.
                if (issued == null) sessions.activate(next.owner)
                record = next
                // Each commit creates a new instance, so reject with an earlier credential returns
                // false.
                issued = VerifiedCredential(next.owner, next.tokens.accessToken)
                currentStatus = NativeAuthStatus.ACTIVE
                currentStatus
            }
        } catch (failed: Exception) {
            synchronized(lock) {
                if (attempt != generation) return currentStatus
                invalidate()
                // Any exception other than NativeAuthFailure becomes UNAVAILABLE; only
                // LOGIN_REQUIRED clears the store, so transient errors keep stored tokens for a
                // later restore.
                val mapped = (failed as? NativeAuthFailure)?.status
                    ?: NativeAuthStatus.UNAVAILABLE
                currentStatus = mapped
                if (mapped == NativeAuthStatus.LOGIN_REQUIRED) {
                    try {
                        store.clear()
                    } catch (_: Exception) {
                        currentStatus = NativeAuthStatus.UNAVAILABLE
                    }
                }
                currentStatus
            }
        }
    }

    // Callers must hold `lock`.
    private fun invalidate() {
        generation = UUID.randomUUID()
        record = null
        issued = null
        currentStatus =
            if (config == null) NativeAuthStatus.DISABLED else NativeAuthStatus.LOGIN_REQUIRED
        sessions.pause()
    }

    private fun serialized(action: () -> NativeAuthStatus): NativeAuthStatus {
        val acquired = try {
            // Waits up to 10 seconds; on timeout or interrupt, the action is skipped and
            // UNAVAILABLE returned, with the interrupt flag restored.
            refreshLock.tryLock(10, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!acquired) {
            return NativeAuthStatus.UNAVAILABLE
        }
        return try {
            action()
        } finally {
            refreshLock.unlock()
        }
    }
}
