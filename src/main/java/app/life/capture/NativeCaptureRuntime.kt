/*
 * Builds a capture queue with optional typed and audio delivery, and routes each queued event to a
 * delivery chosen by the event's retained schema. Activating a principal or pausing the session
 * first cancels any active recording, then pauses the queue.
 */
package app.life.capture

import android.content.Context
import java.util.UUID

class NativeCaptureRuntime(
    internal val queue: CaptureQueue,
    internal val delivery: TypedDelivery? = null,
    internal val audioDelivery: AudioDelivery? = null,
) {
    internal var recording: AudioRecordingController? = null

    fun activateVerifiedPrincipal(principal: Principal): Boolean {
        recording?.cancelActive()
        // Pause, activate and reconcile run under the lock on queue.sessions, so other code that
        // locks the same object never sees a half-switched session.
        return synchronized(queue.sessions) {
            queue.pauseSession()
            queue.sessions.activate(principal)
            queue.reconcile()
        }
    }

    fun pauseSession() {
        recording?.cancelActive()
        queue.pauseSession()
    }

    internal fun runDelivery(
        owner: Principal,
        event: UUID,
        attempt: Int,
        generation: UUID,
        stopped: () -> Boolean,
    ): DeliveryOutcome {
        val token = SessionToken(owner, generation)
        // A null schema completes the event. Schema 1 goes to typed delivery and
        // AudioPayload.SCHEMA to audio delivery. When the matching delivery was not configured,
        // the event is PAUSED.
        return when (queue.retainedSchema(token, event)) {
            null -> DeliveryOutcome.COMPLETE
            1 -> delivery?.run(owner, event, attempt, generation, stopped)
                ?: DeliveryOutcome.PAUSED
            AudioPayload.SCHEMA -> audioDelivery?.run(owner, event, attempt, generation, stopped)
                ?: DeliveryOutcome.PAUSED
            else -> {
                // An unrecognised schema pauses delivery of just this event rather than throwing.
                queue.pauseDelivery(token, event)
                DeliveryOutcome.PAUSED
            }
        }
    }

    companion object {
        /**
         * The default scheduler throws an error whenever it is called.
         */
        fun open(
            context: Context,
            scheduler: QueueScheduler = QueueScheduler { error("Native delivery is not configured") },
        ) = NativeCaptureRuntime(CaptureQueue(
            QueueDatabase.open(context),
            EnvelopeCipher(AndroidQueueKeys::get),
            SessionGate(),
            scheduler,
        ))

        fun openDelivery(
            context: Context,
            origin: DeliveryOrigin,
            credentials: VerifiedCredentialProvider,
            storageOrigins: Set<String> = emptySet(),
        ): NativeCaptureRuntime {
            val database = QueueDatabase.open(context)
            val gate = SessionGate()
            val queue = CaptureQueue(
                database,
                EnvelopeCipher(AndroidQueueKeys::get),
                gate,
                WorkQueueScheduler(context, database, gate),
            )
            val transport = HttpsCaptureTransport(origin)
            // Audio delivery exists only when storageOrigins is non-empty. Otherwise runDelivery
            // pauses audio events. Both deliveries share one transport and one queue.
            return NativeCaptureRuntime(
                queue,
                TypedDelivery(queue, credentials, transport),
                if (storageOrigins.isEmpty()) null else AudioDelivery(
                    queue,
                    credentials,
                    transport,
                    HttpsAudioUploadTransport(origin, storageOrigins),
                ),
            )
        }
    }
}
