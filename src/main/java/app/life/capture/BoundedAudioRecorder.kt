/*
 * Captures audio from a fresh port into validated audio. Each pump reads at most 1,920 frames, and
 * capture stops when the control is stopping, 1,440,000 frames are reached or 30 seconds pass. The
 * frames are then finished with a deadline ten seconds ahead. The port is closed on every path,
 * and finished audio is closed whenever an exception is thrown.
 */
package app.life.capture

import android.system.ErrnoException
import java.io.IOException

class BoundedAudioRecorder(
    private val port: () -> RecordingPort,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) : AudioRecorder {
    @Throws(ErrnoException::class, IOException::class)
    override fun record(control: RecordingControl): ValidatedAudio {
        control.checkActive()
        val recorder = port()
        var completed: ValidatedAudio? = null
        try {
            try {
                val started = monotonicMs()
                recorder.open()
                var frames = 0L
                while (!control.isStopping()) {
                    if (frames >= 1_440_000L) break
                    if (monotonicMs() - started >= 30_000L) break
                    control.checkActive()
                    // The last read is trimmed to the frames left. At 1,439,000 frames it asks for
                    // min(1920, 1000) = 1000.
                    val requested = minOf(
                        1_920L,
                        1_440_000L - frames,
                    ).toInt()
                    val read = recorder.pump(requested)
                    check(read in 0..requested) { "Invalid recording frame count" }
                    frames += read
                }
                control.checkActive()
                check(frames > 0) { "No audio was captured" }
                completed = recorder.finish(
                    frames,
                    control,
                    monotonicMs() + 10_000L,
                )
                control.checkActive()
            } catch (failure: Exception) {
                // completed is set only after finish, so this closes audio that was finished just
                // before the final cancellation check.
                completed?.close()
                throw failure
            }
        } catch (failure: Throwable) {
            try {
                // If closing the port also fails, that error is thrown instead of the original
                // one.
                recorder.close()
            } catch (closeFailure: Exception) {
                completed?.close()
                throw closeFailure
            }
            throw failure
        }
        try {
            recorder.close()
            return completed
        } catch (failure: Exception) {
            completed?.close()
            throw failure
        }
    }
}
