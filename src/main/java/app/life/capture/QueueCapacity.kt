/*
 * Caps on retained queued events and charged bytes, plus a near-limit flag.
 */
package app.life.capture

data class QueueCapacity(
  val nearLimit: Boolean,
  val maximumRetainedEvents: Int = CaptureQueue.MAX_RETAINED_EVENTS,
  val maximumChargedBytes: Long = CaptureQueue.MAX_RETAINED_BYTES,
)
