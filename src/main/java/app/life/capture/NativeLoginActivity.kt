/*
 * Runs one browser sign-in attempt, identified by a UUID taken from saved state or the launching
 * intent. onCreate gets the attempt's AuthorizationRequest from the application's
 * NativeHostRuntime and attaches itself. It then launches the browser once, through
 * browser.launchIfCurrent. The result callback passes the parsed response to browser.complete.
 * Cancel, a failed launch or a final destroy call browser.cancel, while a configuration change
 * only detaches and re-attaches.
 */
package app.life.capture

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService

class NativeLoginActivity : AppCompatActivity() {
    private val host: NativeHostRuntime? get() = (application as? NativeAuthHost)?.nativeAuthHost
    private var service: AuthorizationService? = null
    private var attempt: UUID? = null
    /**
     * Registered as a field so the launcher exists before the activity starts; a missing or
     * unparsable result reaches complete as null.
     */
    private val result = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activity ->
        val current = attempt
        if (current != null) {
            val response = try { activity.data?.let { AuthorizationResponse.fromIntent(it) } } catch (_: Exception) { null }
            host?.browser?.complete(current, response)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or malformed id makes UUID.fromString throw, which leaves attempt null so the
        // next check finishes the activity.
        attempt = try { UUID.fromString(savedInstanceState?.getString("attempt") ?: intent.getStringExtra("attempt")) } catch (_: Exception) { null }
        val currentAttempt = attempt
        val authorizationRequest = currentAttempt?.let { host?.browserRequest(it) }
        if (currentAttempt == null || authorizationRequest == null) { finish(); return }
        host?.attach(currentAttempt, this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32)
            addView(TextView(this@NativeLoginActivity).apply { text = "Complete sign-in in your browser."; textSize = 18f })
            addView(Button(this@NativeLoginActivity).apply {
                text = "Cancel sign-in"; setOnClickListener { host?.browser?.cancel(currentAttempt); finish() }
            })
        })
        // A recreated activity has already launched the browser, and its result still arrives
        // through the same launcher.
        if (savedInstanceState != null) return
        try {
            val authorizationService = AuthorizationService(this)
            service = authorizationService
            val intent = authorizationService.getAuthorizationRequestIntent(authorizationRequest)
            // Finishes unless launchIfCurrent returns true, which also covers an absent host or
            // browser.
            if (host?.browser?.launchIfCurrent(currentAttempt) { result.launch(intent) } != true) finish()
        } catch (_: Exception) {
            host?.browser?.cancel(currentAttempt)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) { attempt?.let { outState.putString("attempt", it.toString()) }; super.onSaveInstanceState(outState) }

    override fun onDestroy() {
        attempt?.let {
            host?.detach(it, this)
            // Only a final finish cancels the attempt; a configuration change keeps it for the
            // recreated activity.
            if (isFinishing && !isChangingConfigurations) host?.browser?.cancel(it)
        }
        service?.dispose()
        super.onDestroy()
    }
}
