/*
 * Runs an OpenID Connect sign-in (authorization code with PKCE) and a refresh-token grant on a
 * background thread, returning an access token, a refresh token and an expiry in seconds. Both
 * paths fetch discovery, build an AppAuth request and then go through exchange, which posts the
 * token request to the main thread and blocks on a future for its result. A caller-supplied
 * current predicate is checked between steps, and once it returns false the flow fails with
 * LOGIN_REQUIRED. Connection builders in use are kept in a lock-guarded set so that cancel can
 * reach them from another thread.
 */
package app.life.capture

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import okhttp3.OkHttpClient

class AppAuthNativeProtocol(
    private val context: Context,
    private val browser: NativeBrowserFlow,
    private val client: OkHttpClient = HttpsCaptureTransport.client(),
) : NativeAuthProtocol {
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Holds the builders of exchanges now running. Each is added under lock after a currency check
     * and removed in exchange's finally block.
     */
    private val active = mutableSetOf<AppAuthConnectionBuilder>()

    /**
     * These forms pass a predicate that is always true, so the currency checks never stop them.
     */
    override fun authenticate(config: NativeAuthConfig) = authenticate(config) { true }

    override fun refresh(config: NativeAuthConfig, refreshToken: String) =
        refresh(config, refreshToken) { true }

    override fun authenticate(config: NativeAuthConfig, current: () -> Boolean): NativeAuthTokens {
        // Throws IllegalStateException on the main thread, because this method blocks on network
        // work and on a future that only the main thread completes.
        offMain()
        checkCurrent(current)
        val discovery =
            NativeOidcDiscovery(client).fetch(config)
        checkCurrent(current)
        // With requestOfflineAccess false the scopes are only openid and the audience scope.
        // offline_access asks the server for a refresh token.
        val scopes = buildList {
            add("openid")
            add(config.audienceScope)
            if (config.requestOfflineAccess) add("offline_access")
        }
        val request = AuthorizationRequest.Builder(
            discovery,
            config.clientId,
            ResponseTypeValues.CODE,
            Uri.parse(config.redirectUri),
        ).setScopes(scopes)
            .setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier())
            .build()
        // Throws IllegalArgumentException unless the built request uses S256 PKCE and carries a
        // non-empty state and nonce.
        require(
            request.codeVerifierChallengeMethod == "S256" &&
                !request.state.isNullOrEmpty() &&
                !request.nonce.isNullOrEmpty(),
        )
        checkCurrent(current)
        val response = browser.authorize(request, current)
        checkCurrent(current)
        // The response must carry back the same state, verifier, nonce, redirect URI and client
        // id, and it must hold a code. Any mismatch or a missing code ends in LOGIN_REQUIRED
        // instead of a token exchange.
        if (response.state != request.state ||
            response.request.codeVerifier != request.codeVerifier ||
            response.request.nonce != request.nonce ||
            response.request.redirectUri != request.redirectUri ||
            response.request.clientId != config.clientId ||
            response.authorizationCode.isNullOrEmpty()
        ) {
            throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
        }
        // Passes no old refresh token, so the result holds only whatever refresh token the server
        // returns.
        return exchange(config, response.createTokenExchangeRequest(), null, current)
    }

    override fun refresh(
        config: NativeAuthConfig,
        refreshToken: String,
        current: () -> Boolean,
    ): NativeAuthTokens {
        offMain()
        checkCurrent(current)
        val discovery = NativeOidcDiscovery(client).fetch(config)
        checkCurrent(current)
        val request = TokenRequest.Builder(discovery, config.clientId)
            .setGrantType(GrantTypeValues.REFRESH_TOKEN)
            .setRefreshToken(refreshToken)
            .build()
        // Passing the current refresh token lets exchange keep it when the server issues no new
        // one.
        return exchange(config, request, refreshToken, current)
    }

    fun cancel() {
        browser.cancel()
        // The set is copied under the lock, so each builder's cancel runs outside the lock while
        // exchanges may still add or remove entries.
        synchronized(lock) { active.toList() }.forEach(AppAuthConnectionBuilder::cancel)
    }

    private fun exchange(
        config: NativeAuthConfig,
        request: TokenRequest,
        oldRefresh: String?,
        current: () -> Boolean,
    ): NativeAuthTokens {
        val builder = AppAuthConnectionBuilder(
            config,
            request.configuration.tokenEndpoint.toString(),
            client,
        )
        // The check and the add share the lock, so a flow that is no longer current never
        // registers a builder after cancel has taken its copy.
        synchronized(lock) {
            checkCurrent(current)
            active.add(builder)
        }
        var service: AuthorizationService? = null
        try {
            val future = CompletableFuture<TokenResponse>()
            // AuthorizationService is created and used on the main thread
            main.post {
                try {
                    checkCurrent(current)
                    val instance = AuthorizationService(
                        context,
                        AppAuthConfiguration.Builder().setConnectionBuilder(builder).build(),
                    )
                    // Stored so that the finally block can dispose the service. It stays null if
                    // the block fails before the service is built.
                    service = instance
                    instance.performTokenRequest(request) { result, failure ->
                        if (result != null)
                            future.complete(result)
                        else
                            future.completeExceptionally(
                                NativeAuthFailure(
                                    if (failure?.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR &&
                                        failure.error == "invalid_grant"
                                    ) NativeAuthStatus.LOGIN_REQUIRED
                                    else NativeAuthStatus.UNAVAILABLE,
                                ),
                            )
                    }
                } catch (failure: Exception) {
                    future.completeExceptionally(
                        failure as? NativeAuthFailure ?: NativeAuthFailure(NativeAuthStatus.UNAVAILABLE),
                    )
                }
            }
            val response = try {
                // Waits at most 25 seconds. A timeout, an interrupt or any failure that is not a
                // NativeAuthFailure becomes UNAVAILABLE, while a NativeAuthFailure from the
                // posted block or its callback is rethrown unchanged.
                future.get(25, TimeUnit.SECONDS)
            } catch (failure: Exception) {
                throw (failure.cause as? NativeAuthFailure)
                    ?: NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
            }
            checkCurrent(current)
            val access = response.accessToken
                ?: throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
            val expiresAt = response.accessTokenExpirationTime
                ?: throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
            // The expiry is given in milliseconds and is cut to whole seconds, for example
            // 1700000000999 becomes 1700000000.
            return NativeAuthTokens(
                access,
                response.refreshToken ?: oldRefresh,
                expiresAt / 1000,
            )
        } finally {
            // Runs after success, failure or timeout. It cancels the builder, removes it from the
            // set and posts disposal to the main thread, where the service was created.
            builder.cancel()
            synchronized(lock) { active.remove(builder) }
            main.post { service?.dispose() }
        }
    }

    private fun checkCurrent(current: () -> Boolean) {
        if (!current()) throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
    }

    private fun offMain() =
        check(Looper.myLooper() != Looper.getMainLooper())
}
