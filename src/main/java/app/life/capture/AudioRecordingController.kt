/*
 * Runs one audio recording attempt at a time and reports its progress by id. prepare admits an
 * attempt under a session token, start hands capture to the worker, and the worker records, saves
 * through the queue and writes the outcome into the attempt's state. status, stop and cancel read
 * or change that same state. Every access holds the controller's monitor, including the worker's,
 * because this inside the worker lambdas is the controller.
 */
package app.life.capture

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AudioRecordingController(
    private val queue: CaptureQueue,
    private val recorder: AudioRecorder,
    private val worker: Executor = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(1),
    ),
    private val now: () -> Instant = { Instant.now() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private class Attempt(val id: UUID, val admission: SessionToken) {
        val control: RecordingControl = RecordingControl()
        /**
         * Zero means capture has not started, and status then reports zero elapsed time.
         */
        var startedAtMs: Long = 0
        var state: RecordingStatus = RecordingStatus("ready")
        /**
         * Starts true so an unstarted attempt needs no worker to finish. start clears it, and the
         * worker's finally sets it back.
         */
        var finished: Boolean = true
    }
    // Only the latest attempt is kept, and requireAttempt rejects any other id.
    private var active: Attempt? = null

    @Synchronized
    fun prepare(expectedToken: SessionToken = queue.sessions.current()): UUID {
        queue.sessions.use(expectedToken) { Unit }
        val current = active
        // A new attempt is admitted only when the previous one has ended on the worker and reached
        // saved, cancelled or failed. A prepared but unstarted attempt is still ready, so it
        // blocks prepare until it is started or cancelled.
        if (current != null && (!current.finished || current.state.state !in setOf("saved", "cancelled", "failed"))) {
            throw IllegalStateException("Recorder is busy")
        }
        val id = UUID.randomUUID()
        active = Attempt(id, expectedToken)
        return id
    }

    @Synchronized
    fun status(id: UUID): RecordingStatus {
        val attempt = requireAttempt(id)
        // Elapsed time is clamped to 0..30000 ms. An attempt started at 5,000 and read at 40,000
        // gives 35,000, which is reported as 30,000.
        return queue.sessions.use(attempt.admission) {
            attempt.state.copy(
                elapsedMs = if (attempt.startedAtMs == 0L) 0
                else (monotonicMs() - attempt.startedAtMs).coerceIn(
                    0,
                    30_000L,
                ),
            )
        }
    }

    @Synchronized
    fun start(id: UUID) {
        val attempt = requireAttempt(id)
        check(attempt.state.state == "ready") {
            "Recording already started or cancelled"
        }
        // The token, time, event id and zone are fixed here on the caller's thread, so the saved
        // event carries the values from the moment start was called.
        val token = queue.sessions.use(attempt.admission) { queue.sessions.current() }
        val observedAt = now()
        val eventId = Envelope.uuidV7(observedAt)
        val recordingZone = zone()
        attempt.startedAtMs = monotonicMs()
        // Cleared before the task is submitted, so prepare reports busy while the worker runs.
        attempt.finished = false
        attempt.state = RecordingStatus("recording")
        try {
            // Recording runs on the worker; the outcome is published through attempt.state.
            worker.execute {
                try {
                    attempt.control.checkActive()
                    recorder.record(attempt.control).use { audio ->
                        synchronized(this) {
                            // If this attempt is no longer the active one, the check throws and
                            // the attempt ends as recording_failed.
                            check(active === attempt)
                            attempt.control.checkActive()
                            val result = queue.saveRecordedAudio(
                                token, eventId, observedAt, recordingZone, audio,
                            )
                            attempt.state = RecordingStatus(
                                "saved",
                                eventId = result.eventId,
                                scheduled = result.scheduled,
                            )
                        }
                    }
                } catch (_: RecordingCancelled) {
                    synchronized(this) {
                        attempt.state = RecordingStatus("cancelled")
                    }
                } catch (_: SessionUnavailable) {
                    synchronized(this) {
                        attempt.state = RecordingStatus(
                            "failed",
                            failure = "authentication_required",
                        )
                    }
                } catch (_: OfflineQueueCapacity) {
                    synchronized(this) {
                        attempt.state = RecordingStatus(
                            "failed",
                            failure = "queue_full",
                        )
                    }
                } catch (_: Exception) {
                    // The specific failures above map to their own codes. This catch gives
                    // recording_failed to everything else, including the check on the active
                    // attempt.
                    synchronized(this) {
                        attempt.state = RecordingStatus(
                            "failed",
                            failure = "recording_failed",
                        )
                    }
                } finally {
                    // Runs on every outcome, and this is what lets prepare admit the next attempt.
                    synchronized(this) { attempt.finished = true }
                }
            }
        } catch (exception: Exception) {
            // Reached when execute throws, such as a rejection by the default executor. The worker
            // never runs, so the attempt is finished here directly.
            attempt.finished = true
            attempt.state = RecordingStatus(
                "failed",
                failure = "recording_unavailable",
            )
        }
    }

    @Synchronized
    fun stop(id: UUID) {
        val attempt = requireAttempt(id)
        // Only a running capture is stopped. It moves to finishing, and the worker later replaces
        // that with saved, cancelled or failed.
        if (attempt.state.state == "recording") {
            attempt.control.stop()
            attempt.state = RecordingStatus("finishing")
        }
    }

    @Synchronized
    fun cancel(id: UUID) {
        // Unlike requireAttempt, a stale or unknown id is ignored rather than rejected.
        val attempt = active ?: return
        if (attempt.id != id) return
        if (attempt.state.state !in setOf(
                "saved",
                "failed",
                "cancelled",
            )
        ) {
            attempt.control.cancel()
            // The state shows cancelled at once. A running worker still keeps finished false until
            // it exits, so prepare stays busy until then.
            attempt.state = RecordingStatus("cancelled")
        }
    }

    @Synchronized
    fun cancelActive() {
        // Calls the synchronized cancel while already holding the monitor, which works because JVM
        // monitors are reentrant.
        active?.let { cancel(it.id) }
    }

    private fun requireAttempt(id: UUID): Attempt {
        val attempt = active
        check(attempt != null && attempt.id == id) { "Recording admission expired" }
        return attempt
    }
}
