/*
 * Schedules WorkManager jobs that deliver captures and reconcile an owner's events, keyed by
 * tenant, user and session generation. enqueue starts a new reconcile cycle from an empty cursor
 * up to the owner's last retained event. enqueueCapture schedules delivery of one event. Both
 * require the current session to match the owner and block for up to two seconds while WorkManager
 * records the request. Because unique names use KEEP, a repeated request is dropped while earlier
 * work with that name exists.
 */
package app.life.capture

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.TimeUnit

class WorkQueueScheduler(context: Context, private val db: QueueDatabase, private val sessions: SessionGate) : QueueScheduler {
    private val work = WorkManager.getInstance(context.applicationContext)
    override fun enqueue(owner: Principal) {
        val token = sessions.current(); require(token.owner == owner)
        // With no retained event there is nothing to reconcile, so nothing is scheduled.
        val upper = db.rows().lastRetainedEvent(owner.tenant.toString(), owner.user.toString()) ?: return
        // A random cycle id keeps each call's pages apart. get throws TimeoutException after two
        // seconds.
        enqueuePage(work, token, UUID.randomUUID(), "", upper).result
            .get(2, TimeUnit.SECONDS)
    }
    override fun enqueueCapture(owner: Principal, event: UUID) {
        val token = sessions.current(); require(token.owner == owner)
        // A repeat for the same event and generation keeps the existing work, while a new
        // generation gets a fresh name.
        work.enqueueUniqueWork(name(owner, event.toString(), token.generation), ExistingWorkPolicy.KEEP, request(owner, event.toString(), token.generation))
            .result.get(2, TimeUnit.SECONDS)
    }
    companion object {
        /**
         * The cycle and after cursor are part of the name, so each page is separate unique work.
         * The tags allow cancelling by cycle or by generation.
         */
        internal fun enqueuePage(
            work: WorkManager, token: SessionToken, cycle: UUID, after: String, upper: String,
        ) = work.enqueueUniqueWork(
            "life-reconcile:${token.owner.tenant}:${token.owner.user}:${token.generation}:$cycle:$after",
            ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<CaptureReconcileWorker>()
                .setInputData(workDataOf("tenant" to token.owner.tenant.toString(), "user" to token.owner.user.toString(),
                    "generation" to token.generation.toString(), "cycle" to cycle.toString(), "after" to after, "upper" to upper))
                .addTag("life-reconcile:$cycle").addTag("life-reconcile-generation:${token.generation}")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(),
        )
        internal fun name(owner: Principal, event: String, generation: UUID): String =
            "life-capture:${owner.tenant}:${owner.user}:$event:$generation"
        /**
         * Delivery waits for a connected network, unlike reconcile pages, and both back off
         * exponentially from 30 seconds.
         */
        internal fun request(owner: Principal, event: String, generation: UUID) =
            OneTimeWorkRequestBuilder<CaptureDeliveryWorker>()
                .setInputData(workDataOf("tenant" to owner.tenant.toString(), "user" to owner.user.toString(),
                    "event" to event, "generation" to generation.toString()))
                .addTag("life-capture-generation:$generation")
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
    }
}
