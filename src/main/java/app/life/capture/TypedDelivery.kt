/*
 * Delivers one queued capture event to the server and maps the result to a DeliveryOutcome. run
 * first checks that the current session belongs to the owner, and to the generation when one is
 * given. It then hands off to runLocked through EventDeliveryLocks. runLocked reads the queued
 * state, picks a credential and an optional body, calls the transport, and records the server
 * receipt. Losing the session at any step gives PAUSED. retry turns into pause once the attempt
 * number reaches 7.
 */
package app.life.capture

import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class TypedDelivery(
    private val queue: CaptureQueue,
    private val credentials: VerifiedCredentialProvider,
    private val transport: CaptureTransport,
) {
    fun run(
        owner: Principal,
        event: UUID,
        attempt: Int,
        generation: UUID? = null,
        stopped: () -> Boolean = { false },
    ): DeliveryOutcome {
        val token = try { queue.sessions.current() } catch (_: SessionUnavailable) { return DeliveryOutcome.PAUSED }
        // Because && binds tighter than ||, the generation is compared only when the caller
        // supplies one, while a token for another owner always pauses.
        if (token.owner != owner || generation != null && token.generation != generation) return DeliveryOutcome.PAUSED
        return try { EventDeliveryLocks.use(owner, event, { retry(token, event, attempt) }) { runLocked(token, event, attempt, stopped) } }
            catch (_: SessionUnavailable) { DeliveryOutcome.PAUSED }
            catch (_: InterruptedException) { Thread.currentThread().interrupt(); DeliveryOutcome.RETRY }
    }

    private fun runLocked(token: SessionToken, event: UUID, attempt: Int, stopped: () -> Boolean): DeliveryOutcome {
        val owner = token.owner
        var body: ByteArray? = null
        return try {
            // No delivery row means nothing is left to send, so the result is COMPLETE rather than
            // a pause.
            val state = queue.delivery(token, event) ?: return DeliveryOutcome.COMPLETE
            // Attempt 8 or higher, or a stop request, pauses before any network call is made.
            if (attempt >= 8 || stopped()) return pause(token, event)
            val credential = credentials.credentialFor(owner) ?: return pause(token, event)
            require(credential.owner == owner)
            // The "received" states send no capture bytes. Otherwise the retried bytes are loaded
            // into body so that finally can zero them.
            body = if (state in setOf("received", "paused_received")) null else queue.retryBytes(token, event)
            // A failed check throws IllegalStateException, which the generic Exception branch
            // turns into a pause. The same check runs again after the exchange.
            queue.sessions.use(token) { check(!stopped()) }
            val response = transport.exchange(event, credential, body)
            queue.sessions.use(token) { check(!stopped()) }
            when (response.status) {
                // The whole session is paused only if the provider rejects the credential;
                // otherwise a 401 counts as a retry.
                401 -> if (credentials.reject(credential)) { queue.pauseUnauthorized(token); DeliveryOutcome.PAUSED } else retry(token, event, attempt)
                429 -> retry(token, event, attempt)
                in 500..599 -> retry(token, event, attempt)
                // A 201 is accepted only when a body was sent. A 201 for a body-less exchange
                // pauses.
                200, 201 -> if (body != null || response.status == 200) {
                    val json = JSONObject(response.body)
                    // A missing key or any other upload_state throws, which lands in the Exception
                    // branch and pauses.
                    require(json.getString("upload_state") == "not_required")
                    val receipt = ServerReceipt(UUID.fromString(json.getString("event_id")),
                        json.getString("upload_state"), json.getString("core_state"),
                        json.getString("durability_state"))
                    queue.applyReceipt(token, event, receipt)
                    // The receipt is stored first. Only "protected" durability completes; any
                    // other value retries so the durability is checked again.
                    if (receipt.durability == "protected") DeliveryOutcome.COMPLETE else retry(token, event, attempt)
                } else pause(token, event)
                else -> pause(token, event)
            }
        } catch (_: SessionUnavailable) { DeliveryOutcome.PAUSED }
            catch (_: IOException) { try { retry(token, event, attempt) } catch (_: SessionUnavailable) { DeliveryOutcome.PAUSED } }
            catch (_: Exception) { try { pause(token, event) } catch (_: SessionUnavailable) { DeliveryOutcome.PAUSED } }
        // Wipe the retried capture bytes whatever the outcome.
        finally { body?.fill(0) }
    }
    private fun pause(token: SessionToken, event: UUID): DeliveryOutcome = queue.pauseDelivery(token, event).let { DeliveryOutcome.PAUSED }
    /**
     * For example, attempt 6 gives RETRY and attempt 7 pauses. Together with the check at attempt
     * 8, this caps the number of network tries.
     */
    private fun retry(token: SessionToken, event: UUID, attempt: Int): DeliveryOutcome = if (attempt < 7) DeliveryOutcome.RETRY else pause(token, event)
}
