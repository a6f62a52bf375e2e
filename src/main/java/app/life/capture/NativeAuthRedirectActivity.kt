/*
 * Receives the browser redirect, passes its URI to the host runtime's browser, and starts
 * AppAuth's response-handling activity only for a redirect the browser accepted. It finishes
 * itself in every case.
 */
package app.life.capture

import android.app.Activity
import android.os.Bundle

import net.openid.appauth.AuthorizationManagementActivity

class NativeAuthRedirectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = application as? NativeAuthHost
        val runtime = host?.nativeAuthHost
        val uri = intent.data
        val redirect = if (uri != null && runtime != null) {
            // A missing browser or a refused URI yields null, so nothing is forwarded.
            runtime.browser?.acceptRedirect(uri)
        } else {
            null
        }
        if (redirect != null) {
            startActivity(
                AuthorizationManagementActivity.createResponseHandlingIntent(
                    this,
                    redirect,
                ),
            )
        }
        finish()
    }
}
