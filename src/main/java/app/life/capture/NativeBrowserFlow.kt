/*
 * Contract for running an AppAuth authorization request in a browser and returning its response;
 * the default overload checks current() once, then delegates.
 */
package app.life.capture

import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

interface NativeBrowserFlow {
    fun authorize(request: AuthorizationRequest): AuthorizationResponse

    fun authorize(request: AuthorizationRequest, current: () -> Boolean): AuthorizationResponse =
        if (current()) authorize(request) else throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)

    fun cancel()
}
