/*
 * Atomic flags that are never reset and are shared across threads: stop requests a graceful end,
 * while cancel or thread interruption makes checkActive throw RecordingCancelled.
 */
package app.life.capture

import java.util.concurrent.atomic.AtomicBoolean

class RecordingControl {
  private val cancelled = AtomicBoolean()
  private val stopping = AtomicBoolean()

  fun stop() = stopping.set(true)

  fun cancel() = cancelled.set(true)

  fun isCancelled(): Boolean = cancelled.get() || Thread.currentThread().isInterrupted

  fun isStopping(): Boolean = stopping.get()

  internal fun checkActive() {
    if (isCancelled()) throw RecordingCancelled()
  }
}
