/*
 * Contract that records under a RecordingControl and returns ValidatedAudio.
 */
package app.life.capture

import android.system.ErrnoException
import java.io.IOException

interface AudioRecorder { @Throws(ErrnoException::class, IOException::class) fun record(control: RecordingControl): ValidatedAudio }
