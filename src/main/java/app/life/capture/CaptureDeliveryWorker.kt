/*
 * Runs one WorkManager delivery attempt. The application context must be a NativeCaptureHost. The
 * principal, event and generation come from input data, and the run attempt count and a stop check
 * are passed into runDelivery. COMPLETE succeeds, RETRY reschedules, and PAUSED ends the work
 * without retry.
 */
package app.life.capture

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID

class CaptureDeliveryWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result = try {
        val runtime = (applicationContext as? NativeCaptureHost)?.nativeCapture
        if (runtime == null) Result.failure() else
            runtime
                .runDelivery(
                    Principal(
                        UUID.fromString(inputData.getString("tenant")),
                        UUID.fromString(inputData.getString("user")),
                    ),
                    UUID.fromString(inputData.getString("event")),
                attempt = runAttemptCount,
                generation = UUID.fromString(inputData.getString("generation")),
            ) { isStopped }
                .let {
                    when (it) {
                        DeliveryOutcome.COMPLETE -> Result.success()
                        DeliveryOutcome.RETRY -> Result.retry()
                        DeliveryOutcome.PAUSED -> Result.failure()
                    }
                }
    } catch (_: Exception) {
        // A missing or malformed id makes UUID.fromString throw. Any exception ends in failure
        // rather than retry, as does a missing host.
        Result.failure()
    }
}
