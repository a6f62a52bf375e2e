/*
 * Audio recording source that is opened, pumped in bounded frame batches, finished into validated
 * audio, then closed.
 */
package app.life.capture

import android.system.ErrnoException
import java.io.IOException

interface RecordingPort : AutoCloseable { @Throws(ErrnoException::class, IOException::class) fun open(); fun pump(maxFrames: Int): Int; @Throws(ErrnoException::class, IOException::class) fun finish(frames: Long, control: RecordingControl, deadlineMs: Long): ValidatedAudio }
