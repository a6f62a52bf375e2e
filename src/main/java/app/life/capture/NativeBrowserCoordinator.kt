/*
 * Runs one browser authorization at a time and joins a blocking caller to the browser-side
 * callbacks. authorize stores a pending Attempt under the lock, calls launch with its id, and
 * waits on the attempt's future. The browser side then reads the request with request, starts it
 * through launchIfCurrent, filters the redirect with acceptRedirect, and settles the future with
 * complete. The cancel methods fail the future instead. authorize's finally block frees the slot
 * if it still holds the attempt and calls finish with the id.
 */
package app.life.capture

import android.net.Uri
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

internal class NativeBrowserCoordinator(
    private val launch: (UUID) -> Unit,
    private val finish: (UUID) -> Unit,
    private val timeoutMillis: Long = 5 * 60 * 1_000L,
) : NativeBrowserFlow {
    init {
        // Allows 1 ms up to five minutes; the default of 300,000 ms is exactly the upper bound.
        require(timeoutMillis in 1..300_000)
    }

    private val lock = Any()
    /**
     * Holds the single in-flight attempt; every read and write happens under lock.
     */
    private var pending: Attempt? = null

    override fun authorize(request: AuthorizationRequest): AuthorizationResponse =
        authorize(request) { true }

    override fun authorize(request: AuthorizationRequest, current: () -> Boolean): AuthorizationResponse {
        val attempt =
            synchronized(lock) {
                // Both checks run under the lock before the slot is taken, so a false current() or
                // an attempt already in flight fails without calling launch.
                if (!current()) throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
                if (pending != null) throw NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
                Attempt(request, timeoutMillis).also { pending = it }
            }
        try {
            launch(attempt.id)
            // Blocks the caller. A timeout, a cancel or a failed completion throws here, and the
            // catch turns each one into LOGIN_REQUIRED.
            return attempt.response[timeoutMillis, TimeUnit.MILLISECONDS]
        } catch (_: Exception) {
            throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
        } finally {
            synchronized(lock) {
                // The identity check matters because a cancel can free the slot and a new
                // authorize can fill it before this runs; clearing without the check would drop
                // the newer attempt.
                if (pending === attempt) pending = null
            }
            // cancelMatching and the failure path of launchIfCurrent also call finish, so finish
            // can run more than once for the same id.
            finish(attempt.id)
        }
    }

    fun request(id: UUID): AuthorizationRequest? =
        synchronized(lock) {
            // Returns null once the deadline passes, even while the attempt still holds the slot.
            pending?.takeIf { attempt -> attempt.id == id && System.nanoTime() < attempt.deadline }?.request
        }

    fun launchIfCurrent(id: UUID, dispatch: () -> Unit): Boolean {
        val failed =
            synchronized(lock) {
                // Only an attempt that has no accepted redirect yet and is still within its
                // deadline can be dispatched; any other case returns false and changes nothing.
                val attempt = pending?.takeIf { it.id == id && !it.accepted && System.nanoTime() < it.deadline } ?: return false
                try {
                    // dispatch runs while the lock is held, so the other methods wait until it
                    // returns.
                    dispatch()
                    return true
                } catch (_: Exception) {
                    // A failed dispatch frees the slot and wakes the waiting authorize with
                    // LOGIN_REQUIRED; finish then runs outside the lock.
                    pending = null
                    attempt.response.completeExceptionally(NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED))
                    attempt
                }
            }
        finish(failed.id)
        return false
    }

    // Validates the redirect and rebuilds it from the accepted parameters only; returns null when rejected.
    fun acceptRedirect(uri: Uri): Uri? =
        synchronized(lock) {
            // Takes no id and checks whichever attempt is pending.
            val attempt =
                pending?.takeIf { System.nanoTime() < it.deadline && !it.accepted }
                    ?: return@synchronized null
            try {
                require(uri.toString().length <= 8_192)
                require(uri.fragment == null)
                // With its query and fragment removed, the URI must equal the request's
                // redirectUri exactly.
                require(uri.buildUpon().clearQuery().fragment(null).build() == attempt.request.redirectUri)
                // Each parameter may appear only once, so a repeated state or code is rejected.
                require(uri.queryParameterNames.all { name -> uri.getQueryParameters(name).size == 1 })
                require(uri.getQueryParameter("state") == attempt.request.state)
                // If the request has no state, a redirect without one passes the check above, and
                // this check rejects it.
                require(attempt.request.state.isNullOrEmpty().not())
                // iss is optional. If it is present and the configuration has no discovery
                // document, it cannot match and the redirect is rejected.
                uri.getQueryParameter("iss")?.let { issuer ->
                    require(issuer == attempt.request.configuration.discoveryDoc?.issuer)
                }
                val code = uri.getQueryParameter("code")
                val error = uri.getQueryParameter("error")
                // Exactly one of code and error must be present.
                require((code == null) != (error == null))
                // Only state and code, or state and error, are copied onto redirectUri, so
                // ?state=s&code=c&x=1 becomes redirectUri?state=s&code=c.
                val cleaned =
                    attempt.request.redirectUri.buildUpon()
                        .appendQueryParameter("state", attempt.request.state)
                        .apply {
                            if (code != null) {
                                require(code.length in 1..4_096 && code.none { it.code <= 0x20 || it.code == 0x7f })
                                appendQueryParameter("code", code)
                            } else {
                                require(
                                    error in
                                        setOf(
                                            "access_denied",
                                            "server_error",
                                            "temporarily_unavailable",
                                            "login_required",
                                            "interaction_required",
                                            "invalid_request",
                                        ),
                                )
                                appendQueryParameter("error", error)
                            }
                        }
                        .build()
                // This is set only after every check passes, which blocks a second redirect and
                // any later launchIfCurrent.
                attempt.accepted = true
                cleaned
            } catch (_: Exception) {
                // A failed check leaves the attempt pending and not accepted, so a later valid
                // redirect can still be accepted.
                null
            }
        }

    fun complete(id: UUID, response: AuthorizationResponse?) {
        synchronized(lock) {
            val attempt = pending ?: return
            // An unknown id or a late call leaves the future untouched, so authorize's own timeout
            // decides the result.
            if (attempt.id != id || System.nanoTime() >= attempt.deadline) return
            // Succeeds only after acceptRedirect has passed and when the response echoes the
            // original state, client, redirect, PKCE verifier and nonce; any other case fails the
            // waiting caller. The slot is freed later by authorize's finally block.
            if (
                response != null &&
                    attempt.accepted &&
                    response.state == attempt.request.state &&
                    response.request.clientId == attempt.request.clientId &&
                    response.request.redirectUri == attempt.request.redirectUri &&
                    response.request.codeVerifier == attempt.request.codeVerifier &&
                    response.request.nonce == attempt.request.nonce
            ) {
                attempt.response.complete(response)
            } else {
                attempt.response.completeExceptionally(NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED))
            }
        }
    }

    fun cancel(id: UUID) {
        cancelMatching(id)
    }

    override fun cancel() {
        cancelMatching(null)
    }

    private fun cancelMatching(id: UUID?) {
        val attempt =
            synchronized(lock) {
                // A null id matches any pending attempt.
                val current = pending?.takeIf { id == null || it.id == id } ?: return@synchronized null
                pending = null
                current
            } ?: return
        // The future is failed and finish is called outside the lock.
        attempt.response.completeExceptionally(NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED))
        finish(attempt.id)
    }

    /**
     * The deadline comes from System.nanoTime, which is monotonic, so changes to the wall clock do
     * not shift it.
     */
    private class Attempt(
        val request: AuthorizationRequest,
        timeoutMillis: Long,
    ) {
        val id: UUID = UUID.randomUUID()
        val deadline: Long = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        val response = CompletableFuture<AuthorizationResponse>()
        var accepted = false
    }
}
