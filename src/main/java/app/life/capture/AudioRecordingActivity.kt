/*
 * Screen that steers one admitted recording session through a controller reached from the
 * application object. It reads a recording UUID from the intent and closes at once if it was
 * restored from saved state, the id is missing or bad, there is no controller, or the first status
 * query throws. While resumed, a 200 ms tick polls the status to update the text and buttons, and
 * finishes on "saved", "failed" or "cancelled". invalidate cancels the session and runs on Cancel,
 * on errors, on pause unless a permission request is pending, and on stop and destroy, so a
 * recording never outlives the screen.
 */
package app.life.capture

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

class AudioRecordingActivity : AppCompatActivity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the "recording" extra is absent or not a valid UUID.
     */
    private var admission: UUID? = null
    private var message: TextView? = null
    private var start: Button? = null
    private var stop: Button? = null
    /**
     * Set only by invalidate and never reset; afterwards render does nothing and onResume
     * finishes.
     */
    private var invalidated = false
    /**
     * True between requestPermissions and its result; it keeps onPause from cancelling the session
     * and keeps Start disabled.
     */
    private var permissionPending = false
    private var resumed = false
    /**
     * Resolved on every access; null if the application is not a NativeCaptureHost or any link in
     * the chain is null.
     */
    private val controller get() = (application as? NativeCaptureHost)?.nativeCapture?.recording
    /**
     * Reposts itself only while resumed and not finishing; onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { if (resumed && !isFinishing) { render(); main.postDelayed(this, 200) } } }

    override fun onCreate(state: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_DayNight_NoActionBar)
        super.onCreate(state)
        admission = runCatching { UUID.fromString(intent.getStringExtra("recording")) }.getOrNull()
        // A non-null state means the activity was recreated, and a recreated screen cancels the
        // session instead of resuming it.
        if (state != null || admission == null || controller == null) { invalidate(); finish(); return }
        val readiness = runCatching { controller!!.status(admission!!) }
        if (readiness.isFailure) { invalidate(); finish(); return }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32) }
        message = TextView(this).apply { textSize = 18f; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        start = Button(this).apply { id = android.R.id.button1; setOnClickListener { begin() } }
        // Stop only asks the controller to stop; reaching "saved" is seen later by the tick, which
        // then sets RESULT_OK.
        stop = Button(this).apply { id = android.R.id.button2; text = "Stop and save"; setOnClickListener { admission?.let { controller?.stop(it) }; render() } }
        val cancel = Button(this).apply { id = android.R.id.button3; text = "Cancel"; setOnClickListener { invalidate(); finish() } }
        layout.addView(message); layout.addView(start); layout.addView(stop); layout.addView(cancel)
        setContentView(layout); render()
    }

    private fun begin() {
        if (!resumed || invalidated || permissionPending) return
        val id = admission ?: return
        // Any exception from the status, permission or start calls cancels the session and closes
        // the screen.
        try {
            // Recording can start only from the "ready" state.
            if (controller?.status(id)?.state != "ready") return
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Returns without starting; after a grant, onRequestPermissionsResult only
                // re-renders, so the user presses Start again.
                permissionPending = true; requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST); return
            }
            controller?.start(id); render()
        } catch (_: Exception) { invalidate(); finish() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Ignores other request codes and results that arrive when no request is pending.
        if (requestCode != MICROPHONE_REQUEST || !permissionPending) return
        permissionPending = false
        // A status call that throws counts as not ready.
        val stillReady = !invalidated && admission?.let { runCatching { controller?.status(it)?.state == "ready" }.getOrDefault(false) } == true
        // Anything other than exactly RECORD_AUDIO granted, including empty arrays from an
        // interrupted request, counts as a denial and cancels the session.
        val granted = permissions.contentEquals(arrayOf(Manifest.permission.RECORD_AUDIO)) && grantResults.contentEquals(intArrayOf(PackageManager.PERMISSION_GRANTED))
        if (stillReady && granted) { if (resumed) render() } else { invalidate(); finish() }
    }

    private fun render() {
        val view = message ?: return
        if (invalidated) return
        // A missing admission or controller, or a status that throws, ends the session.
        val status = runCatching { admission?.let { controller?.status(it) } }.getOrNull() ?: run { invalidate(); finish(); return }
        // "saved" returns RESULT_OK, and "failed" or "cancelled" finish with the default result.
        when (status.state) {
            "saved" -> { setResult(RESULT_OK); finish() }
            "failed", "cancelled" -> finish()
            else -> {
                // elapsedMs / 1000 is integer division, so 12,900 ms shows as 12.
                view.text = when (status.state) {
                    "recording" -> "Recording: ${status.elapsedMs/1000} / 30 seconds. Leaving this screen cancels the recording."
                    "finishing" -> "Finishing and encrypting your recording. It is not saved yet."
                    else -> "Audio qualification mode. Record up to 30 seconds. Recording begins only when you press Start."
                }
                start?.text = if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "Start recording" else "Allow microphone"
                // Start stays disabled while a permission request is open, so a second request
                // cannot be made.
                start?.isEnabled = status.state == "ready" && !permissionPending
                stop?.isEnabled = status.state == "recording"
            }
        }
    }

    /**
     * Pause, stop and destroy can each call this in one teardown, so controller.cancel may run
     * several times for the same id.
     */
    private fun invalidate() { invalidated = true; permissionPending = false; admission?.let { controller?.cancel(it) }; main.removeCallbacks(tick) }
    /**
     * The tick is removed before posting so that resuming twice never runs two polling loops.
     */
    override fun onResume() { super.onResume(); resumed = true; if (invalidated) finish() else { main.removeCallbacks(tick); main.post(tick) } }
    override fun onPause() { resumed = false; main.removeCallbacks(tick); if (!permissionPending) invalidate(); super.onPause() }
    /**
     * Cancels even while a permission request is pending, unlike onPause.
     */
    override fun onStop() { invalidate(); super.onStop() }
    override fun onDestroy() { invalidate(); super.onDestroy() }

    companion object { const val MICROPHONE_REQUEST = 611 }
}
