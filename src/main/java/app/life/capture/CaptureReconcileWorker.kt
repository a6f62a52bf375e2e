/*
 * Reconciles one page of retained capture events for a session. It reads the owner, generation,
 * cycle and a key range from the input data, then enqueues one unique work request per event. It
 * waits for those requests to be confirmed, and chains the next page when this one is full.
 */
package app.life.capture

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.TimeUnit

class CaptureReconcileWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        // Retry is only returned while runAttemptCount is below 7, so a failing job runs at most
        // eight times.
        if (runAttemptCount >= 8 || isStopped) return Result.failure()
        return try {
            // Without a NativeCaptureHost application there is no queue, so the work fails instead
            // of retrying.
            val queue = (applicationContext as? NativeCaptureHost)
                ?.nativeCapture
                ?.queue
                ?: return Result.failure()
            val owner = Principal(
                UUID.fromString(inputData.getString("tenant")),
                UUID.fromString(inputData.getString("user")),
            )
            val token = SessionToken(
                owner,
                UUID.fromString(inputData.getString("generation")),
            )
            val cycle = UUID.fromString(inputData.getString("cycle"))
            val after = checkNotNull(inputData.getString("after"))
            val upper = checkNotNull(inputData.getString("upper"))
            val events = queue.retainedEvents(token, after, upper)
            val manager = WorkManager.getInstance(applicationContext)
            // All enqueue confirmations share one overall two-second budget.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
            // Every request is enqueued before any result is awaited, so the confirmations overlap
            // within the shared deadline.
            events.map { event ->
                queue.sessions.use(token) { check(!isStopped) }
                manager.enqueueUniqueWork(
                    WorkQueueScheduler.name(token.owner, event, token.generation),
                    ExistingWorkPolicy.KEEP,
                    WorkQueueScheduler.request(token.owner, event, token.generation),
                ).result
            }.forEach {
                // The remaining budget is floored at 1 ns, so after 2.3 s the wait is 1 ns. A
                // timeout then falls to the generic catch.
                it.get(
                    (deadline - System.nanoTime()).coerceAtLeast(1),
                    TimeUnit.NANOSECONDS,
                )
            }
            // A full page means more events may follow; continue after the last one.
            if (events.size == 100 && events.last() < upper) {
                queue.sessions.use(token) { check(!isStopped) }
                // The next page starts after the last event and keeps the same cycle and upper
                // bound, waiting only for what remains of the deadline.
                WorkQueueScheduler.enqueuePage(manager, token, cycle, events.last(), upper)
                    .result
                    .get(
                        (deadline - System.nanoTime()).coerceAtLeast(1),
                        TimeUnit.NANOSECONDS,
                    )
            }
            Result.success()
        } catch (unavailable: SessionUnavailable) {
            // A SessionUnavailable is final and is never retried.
            Result.failure()
        } catch (e: Exception) {
            if (runAttemptCount < 7 && !isStopped) Result.retry() else Result.failure()
        }
    }
}
