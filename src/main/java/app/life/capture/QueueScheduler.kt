package app.life.capture

import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * Schedules work for an owner's whole queue. Callers must handle the declared wait and execution
 * exceptions.
 */
fun interface QueueScheduler {
  @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
  fun enqueue(owner: Principal)

  // The event id is not used by default; the whole owner queue is scheduled.
  @Suppress("UNUSED_PARAMETER")
  @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
  fun enqueueCapture(
    owner: Principal,
    event: UUID,
  ) {
    enqueue(owner)
  }
}
