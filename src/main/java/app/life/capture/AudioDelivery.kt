/*
 * Delivers one queued audio capture to the server under an owner-and-event lock, and returns
 * whether the caller should stop, retry later or treat the event as done. run checks that the
 * current session belongs to the owner and, if one is given, to the generation. runLocked then
 * reads the persisted state, sends the capture, applies the server receipt, gets or reuses an
 * upload grant, uploads the clip and confirms it. The private Retry and Pause exceptions carry
 * control from checkpoint and response back to runLocked, which maps them to outcomes. A loaded
 * payload is always cleared in finally.
 */
package app.life.capture

import java.io.IOException
import java.time.Instant
import java.util.UUID

import org.json.JSONObject

class AudioDelivery(
    private val queue: CaptureQueue,
    private val credentials: VerifiedCredentialProvider,
    private val captures: CaptureTransport,
    private val uploads: AudioUploadTransport,
    private val now: () -> Instant = { Instant.now() }
) {
    /** Runs persisted delivery for one current verified local owner. */
    fun run(
        owner: Principal,
        event: UUID,
        attempt: Int,
        generation: UUID? = null,
        stopped: () -> Boolean = { false }
    ): DeliveryOutcome {
        val token = try { queue.sessions.current() } catch (e: SessionUnavailable) { return DeliveryOutcome.PAUSED }
        // && binds tighter than ||, so a different owner always pauses, and the generation is
        // compared only when the caller passes one.
        if (token.owner != owner || generation != null && token.generation != generation) {
            return DeliveryOutcome.PAUSED
        }
        return try {
            EventDeliveryLocks.use(owner, event, { retry(token, event, attempt) }) {
                runLocked(token, event, attempt, stopped)
            }
        } catch (queueClosed: SessionUnavailable) {
            DeliveryOutcome.PAUSED
        } catch (canceled: InterruptedException) {
            // Restores the interrupt flag so that code further up still sees the cancellation.
            Thread.currentThread().interrupt()
            DeliveryOutcome.RETRY
        }
    }

    private fun runLocked(
        token: SessionToken,
        event: UUID,
        attempt: Int,
        stopped: () -> Boolean
    ): DeliveryOutcome {
        var payload: AudioPayload? = null
        return try {
            // A null delivery state means nothing is left to send, so this reports COMPLETE
            // without counting an attempt.
            val state = queue.delivery(token, event) ?: return DeliveryOutcome.COMPLETE
            // Together with retry's limit of 7, an attempt numbered 7 that fails turns into a
            // pause, and attempt 8 pauses before doing any work.
            if (attempt >= 8) return pause(token, event)
            checkpoint(token, stopped)
            require(queue.retainedSchema(token, event) == AudioPayload.SCHEMA)
            payload = queue.retryAudio(token, event)
            val credential = credentials.credentialFor(token.owner) ?: return pause(token, event)
            require(credential.owner == token.owner)
            checkpoint(token, stopped)

            // When the server already holds the capture, the envelope is not sent and only 200 is
            // accepted; otherwise the envelope goes out and 200 or 201 is accepted.
            val receivedOnly = state in setOf("received", "paused_received")
            val body = response(
                credential,
                token,
                stopped,
                captures.exchange(event, credential, if (receivedOnly) null else payload.envelope),
                if (receivedOnly) setOf(200) else setOf(200, 201)
            ).body
            val json = JSONObject(body)
            val receipt = ServerReceipt(
                eventId = UUID.fromString(json.getString("event_id")),
                upload = json.getString("upload_state"),
                core = json.getString("core_state"),
                durability = json.getString("durability_state")
            )
            require(receipt.upload in setOf(
                "awaiting_upload",
                "expired",
                "verifying",
                "verified",
                "rejected"
            ))
            // A protected receipt whose upload is not verified fails this require, and the generic
            // catch turns that into a pause.
            require(receipt.durability != "protected" || receipt.upload == "verified")
            queue.applyReceipt(token, event, receipt)
            if (receipt.durability == "protected") return DeliveryOutcome.COMPLETE
            if (receipt.upload == "rejected") return pause(token, event)
            // After the receipt is stored, an upload that is verifying or verified only needs a
            // later recheck, not another PUT.
            if (receipt.upload in setOf("verifying", "verified")) return retry(token, event, attempt)

            // A retained grant is reused only if the server did not report the upload as expired
            // and the injected clock shows the grant has not passed expiresAt.
            var grant = payload.grant?.takeIf {
                receipt.upload != "expired" && it.expiresAt.isAfter(now())
            }
            if (grant == null) {
                checkpoint(token, stopped)
                val grantJson = JSONObject(response(
                    credential,
                    token,
                    stopped,
                    uploads.grant(event, credential),
                    setOf(201)
                ).body)
                grant = AudioGrant(
                    grantJson.getString("url"),
                    grantJson.getString("key"),
                    Instant.parse(grantJson.getString("expires_at"))
                )
                uploads.validate(token.owner, event, grant)
                // The grant is validated and kept, so a later attempt can reuse it while it stays
                // unexpired.
                queue.retainGrant(token, event, grant)
            }
            checkpoint(token, stopped)
            val putStatus = uploads.put(token.owner, event, grant, payload.clip)
            checkpoint(token, stopped)
            when (putStatus) {
                403, 408, 429 -> throw Retry()
                in 500..599 -> throw Retry()
                200, 201, 204 -> Unit
                else -> throw Pause()
            }
            checkpoint(token, stopped)
            response(
                credential,
                token,
                stopped,
                uploads.confirm(event, credential),
                setOf(202)
            )
            // A confirmed upload still returns a retry, because COMPLETE comes only from a later
            // receipt marked protected.
            retry(token, event, attempt)
        } catch (unavailable: SessionUnavailable) {
            DeliveryOutcome.PAUSED
        } catch (retry: Retry) {
            retry(token, event, attempt)
        } catch (transport: IOException) {
            retry(token, event, attempt)
        } catch (boundary: Exception) {
            pause(token, event)
        } finally {
            payload?.clear()
        }
    }

    // Fails with Pause when the caller asked to stop, while holding the session.
    private fun checkpoint(token: SessionToken, stopped: () -> Boolean) {
        queue.sessions.use(token) { if (stopped()) throw Pause() }
    }

    private fun response(
        credential: VerifiedCredential,
        token: SessionToken,
        stopped: () -> Boolean,
        reply: DeliveryReply,
        expected: Set<Int>
    ): DeliveryReply {
        checkpoint(token, stopped)
        when (reply.status) {
            401 -> {
                // If reject returns true, the whole session is paused as unauthorized. Otherwise
                // the 401 is treated as temporary.
                if (credentials.reject(credential)) {
                    queue.pauseUnauthorized(token)
                    throw Pause()
                }
                throw Retry()
            }
            // These statuses are checked before the expected set, so they always cause a retry.
            429, 409, in 500..599 -> throw Retry()
        }
        if (reply.status !in expected) throw Pause()
        return reply
    }

    private fun retry(token: SessionToken, event: UUID, attempt: Int): DeliveryOutcome =
        if (attempt >= 7) pause(token, event) else {
            try {
                queue.sessions.use(token) { DeliveryOutcome.RETRY }
            } catch (e: SessionUnavailable) {
                DeliveryOutcome.PAUSED
            }
        }

    private fun pause(token: SessionToken, event: UUID): DeliveryOutcome {
        // A session that is already unavailable is ignored here, and the result is still PAUSED.
        try {
            queue.pauseDelivery(token, event)
        } catch (e: SessionUnavailable) {
        }
        return DeliveryOutcome.PAUSED
    }
    private class Retry : Exception()
    private class Pause : Exception()
}
