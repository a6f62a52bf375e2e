/*
 * Bridges audio recording and the local capture queue to the web layer. For recording,
 * RecordingInvocation supplies a session token. The callback then prepares a recording, stores its
 * id in recordingId and launches AudioRecordingActivity, and recordingResult maps that activity's
 * outcome to saved, cancelled or a rejection. Queue operations go through execute, which reads the
 * current session token on the caller's thread and runs the work on one background thread inside
 * that session. Failures are reported to the caller as reject codes rather than thrown.
 */
package app.life.capture

import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.UUID
import java.util.concurrent.Executors

@CapacitorPlugin(name = "LifeCapture")
@Suppress("unused")
internal class LifeCapturePlugin : Plugin() {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Non-null while a recording activity is outstanding. recordAudio refuses a second recording
     * until recordingResult or destroy clears it.
     */
    private var recordingId: UUID? = null

    private val recording: AudioRecordingController?
        get() = (context.applicationContext as? NativeCaptureHost)?.nativeCapture?.recording

    @PluginMethod
    fun getRecordingStatus(call: PluginCall) {
        call.resolve(JSObject().put("mode", if (recording == null) "disabled" else "qualification"))
    }

    @PluginMethod
    fun recordAudio(call: PluginCall) {
        val runtime = (context.applicationContext as? NativeCaptureHost)?.nativeCapture
        if (runtime == null || runtime.recording == null) {
            call.reject("Audio recording is not enabled", "recording_disabled")
            return
        }
        // The runner passed here posts work to the activity's UI thread. The second callback
        // handles the case where no session is available.
        RecordingInvocation(runtime.queue.sessions, { activity.runOnUiThread(it) }).dispatch(
            { token ->
                val current = recording
                if (current == null) {
                    call.reject("Audio recording is not enabled", "recording_disabled")
                } else if (
                    recordingId != null || activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()
                ) {
                    // Reached when a recording is already outstanding, or when the activity is
                    // finishing, destroyed or lacks window focus.
                    call.reject("Open A moment in the foreground before recording", "recording_unavailable")
                } else {
                    try {
                        val id = current.prepare(token)
                        // The id is stored before the activity launches so that the result
                        // callback and destroy can find it.
                        recordingId = id
                        startActivityForResult(
                            call,
                            Intent(activity, AudioRecordingActivity::class.java).putExtra("recording", id.toString()),
                            "recordingResult",
                        )
                    } catch (_: SessionUnavailable) {
                        // This only cancels an id set by this attempt. If prepare threw,
                        // recordingId is still null and nothing is cancelled.
                        recordingId?.let { current.cancel(it) }
                        recordingId = null
                        call.reject("Native authentication is required", "authentication_required")
                    } catch (_: Exception) {
                        recordingId?.let { current.cancel(it) }
                        recordingId = null
                        call.reject("Audio recording is unavailable", "recording_unavailable")
                    }
                }
            },
            { call.reject("Native authentication is required", "authentication_required") },
        )
    }

    @ActivityCallback
    private fun recordingResult(call: PluginCall?, result: ActivityResult) {
        // The id is read and cleared first, so every exit path below leaves the plugin ready for
        // another recording.
        val id = recordingId
        recordingId = null
        if (id == null || recording == null) {
            call?.reject("Recording was not confirmed saved", "recording_unavailable")
            return
        }
        try {
            // Cancel runs before the status read, whatever the activity result was, and the status
            // alone decides the answer.
            recording!!.cancel(id)
            val status = recording!!.status(id)
            // State "saved" resolves with event_id and scheduled, and "cancelled" resolves with
            // just the status. Any other state rejects with its failure code, or with
            // "recording_failed" when there is none.
            when (status.state) {
                "saved" -> call?.resolve(
                    JSObject()
                        .put("status", "saved")
                        .put("event_id", status.eventId)
                        .put("scheduled", status.scheduled),
                )
                "cancelled" -> call?.resolve(JSObject().put("status", "cancelled"))
                else -> call?.reject("Recording was not confirmed saved", status.failure ?: "recording_failed")
            }
        } catch (_: SessionUnavailable) {
            call?.reject("Native authentication is required", "authentication_required")
        } catch (_: Exception) {
            call?.reject("Recording was not confirmed saved", "recording_failed")
        }
    }

    @PluginMethod
    fun saveTyped(call: PluginCall) = execute(call) { queue ->
        val text = call.getString("text") ?: throw IllegalArgumentException()
        val capture = queue.saveTyped(text)
        JSObject().put("event_id", capture.eventId).put("scheduled", capture.scheduled)
            .put("milestone", "Saved on this device")
    }

    @PluginMethod
    fun listQueueStatus(call: PluginCall) = execute(call) { queue ->
        JSObject().put("items", JSArray(queue.status().map { status ->
            JSObject().put("event_id", status.eventId).put("delivery_state", status.delivery)
                .put("upload_state", status.upload).put("core_state", status.core)
                .put("durability_state", status.durability)
                .put("payload_retained", status.payloadRetained)
        })).put("limit", 100).put("near_limit", queue.capacity().nearLimit)
    }

    @PluginMethod
    fun reconcile(call: PluginCall) = execute(call) { queue ->
        JSObject().put("scheduled", queue.reconcile())
    }

    private fun execute(call: PluginCall, operation: (CaptureQueue) -> JSObject) {
        val runtime = (context.applicationContext as? NativeCaptureHost)?.nativeCapture
        if (runtime == null) {
            call.reject("Native authentication integration is unavailable", "native_auth_unavailable")
            return
        }
        // The token is read on the calling thread, so a missing session is rejected before any
        // work is queued.
        val token = try {
            runtime.queue.sessions.current()
        } catch (_: SessionUnavailable) {
            call.reject("Native authentication is required", "authentication_required")
            return
        }
        // The single-thread executor runs queue operations one at a time, in the order they were
        // submitted.
        executor.execute {
            try {
                // Resolve runs inside the session scope, so an exception from the operation skips
                // it. The exception then falls to the catches below, which are ordered most
                // specific first.
                runtime.queue.sessions.use(token) { call.resolve(operation(runtime.queue)) }
            } catch (_: SessionUnavailable) {
                call.reject("Native authentication is required", "authentication_required")
            } catch (_: OfflineQueueCapacity) {
                call.reject("A moment's offline queue capacity reached; this capture was not saved", "queue_full")
            } catch (_: IllegalArgumentException) {
                call.reject("Capture input is invalid", "invalid_capture")
            } catch (_: Exception) {
                call.reject("The local queue is unavailable; the capture was not confirmed saved", "queue_unavailable")
            }
        }
    }

    override fun handleOnDestroy() {
        recordingId?.let { id -> recording?.cancel(id) }
        recordingId = null
        // shutdown lets operations already queued finish but accepts no new ones.
        executor.shutdown()
        super.handleOnDestroy()
    }

}
