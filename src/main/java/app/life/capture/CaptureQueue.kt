/*
 * Keeps a per-owner local queue of encrypted typed and audio captures in a database, bounded by a
 * retained event count and a charged byte total, and hands saved events to a scheduler. Each save
 * builds a plaintext envelope, encrypts it under a context of owner, event id and schema, zeroes
 * the plaintext, and inserts the row inside a transaction that runs the capacity check. After the
 * commit it tries to schedule delivery, and a failure there only clears the returned scheduled
 * flag. Token-keyed calls later decrypt retained rows for retry, re-encrypt audio with a grant,
 * and apply server receipts that move row status forward. Every row lookup is scoped by the
 * owner's tenant and user strings from the session gate.
 */
package app.life.capture

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * The event id and clock are injected so that saves can be given fixed ids and timestamps; by
 * default they produce a version 7 UUID and the current instant.
 */
class CaptureQueue(
    private val db: QueueDatabase,
    private val cipher: EnvelopeCipher,
    internal val sessions: SessionGate,
    private val scheduler: QueueScheduler,
    private val eventId: () -> UUID = Envelope::uuidV7,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * Reads the current usage and adds this row's charge before inserting, so callers must run it
     * inside the same transaction as the insert. The count test uses >=: with 255 rows retained
     * the insert goes ahead, and at 256 it throws. The byte test uses a strict >: with 100 bytes
     * left under the limit, a 100-byte typed payload still fits. A row with a null payload fails
     * at checkNotNull before any limit is tested.
     */
    private fun insertBounded(row: QueueRow) {
        val usage = db.rows().retainedUsage()
        // Audio rows are charged a fixed 16 KiB on top of their payload size.
        val bytes = checkNotNull(row.payload).size.toLong() + if (row.schema == AudioPayload.SCHEMA) AudioPayload.MAX_GRANT_BYTES else 0
        if (usage.retainedCount >= MAX_RETAINED_EVENTS ||
            usage.chargedBytes + bytes > MAX_RETAINED_BYTES
        ) {
            throw OfflineQueueCapacity()
        }
        db.rows().insert(row)
    }

    /**
     * Reports the queue as nearly full once either the count or the bytes reach 80% of the limit,
     * using integer cross-multiplication instead of division. For example, 205 events gives 1025
     * >= 1024 and is flagged, while 204 events gives 1020 and is not.
     */
    fun capacity(): QueueCapacity = sessions.use {
        val usage = db.rows().retainedUsage()
        QueueCapacity(
            usage.retainedCount * 5L >= MAX_RETAINED_EVENTS * 4L ||
                usage.chargedBytes * 5L >= MAX_RETAINED_BYTES * 4L,
        )
    }

    fun saveTyped(text: String, zone: ZoneId = ZoneId.systemDefault()): SavedCapture =
        sessions.use { owner ->
            check(!db.inTransaction()) { "Capture must own its commit before scheduling" }
            val id = eventId()
            val plaintext = Envelope.typed(id, owner, text, now(), zone)
            // The plaintext is zeroed in finally, so it is wiped even when encryption throws.
            val protected = try {
                cipher.encrypt(CipherContext(owner, id), plaintext)
            } finally {
                plaintext.fill(0)
            }
            // The capacity guard runs inside this transaction.
            db.runInTransaction {
                insertBounded(
                    QueueRow(owner.tenant.toString(), owner.user.toString(), id.toString(), payload = protected),
                )
            }
            // A scheduler failure does not undo the committed row. The capture stays retained with
            // scheduled=false, and reconcile schedules the owner again while rows remain.
            val scheduled = try {
                scheduler.enqueueCapture(owner, id)
                true
            } catch (e: Exception) {
                false
            }
            SavedCapture(id.toString(), scheduled)
        }

    fun saveAudio(clip: ByteArray, durationMs: Int, zone: ZoneId = ZoneId.systemDefault()): SavedCapture =
        sessions.use { owner ->
            check(!db.inTransaction()) { "Capture must own its commit before scheduling" }
            val id = eventId()
            // The frozen payload and its encoded bytes are both cleared once encryption finishes
            // or fails.
            val payload = AudioPayload.freeze(owner, id, now(), zone, clip, durationMs)
            val plaintext = payload.encode()
            val protected = try {
                cipher.encrypt(CipherContext(owner, id, AudioPayload.SCHEMA), plaintext)
            } finally {
                plaintext.fill(0)
                payload.clear()
            }
            db.runInTransaction {
                insertBounded(
                    QueueRow(
                        owner.tenant.toString(),
                        owner.user.toString(),
                        id.toString(),
                        AudioPayload.SCHEMA,
                        protected,
                        upload = "awaiting_upload",
                    ),
                )
            }
            val scheduled = try {
                scheduler.enqueueCapture(owner, id)
                true
            } catch (e: Exception) {
                false
            }
            SavedCapture(id.toString(), scheduled)
        }

    /**
     * Unlike saveAudio, this path takes the event id and capture time from the caller. It requires
     * a version 7 UUID and a frame count that matches a fresh inspection of the bytes, and
     * otherwise throws IllegalArgumentException before anything is stored.
     */
    internal fun saveRecordedAudio(
        token: SessionToken,
        event: UUID,
        capturedAt: Instant,
        zone: ZoneId,
        audio: ValidatedAudio,
    ): SavedCapture = sessions.use(token) { owner ->
        check(!db.inTransaction()) { "Capture must own its commit before scheduling" }
        require(
            event.version() == 7 &&
                OggOpusValidator.inspect(audio.bytes).frames == audio.frames,
        )
        val payload = AudioPayload.freeze(owner, event, capturedAt, zone, audio.bytes, audio.durationMs)
        // The payload is encoded and cleared before encryption, so only the encoded buffer is
        // still live while the cipher runs.
        val plaintext = try {
            payload.encode()
        } finally {
            payload.clear()
        }
        val protected = try {
            cipher.encrypt(CipherContext(owner, event, AudioPayload.SCHEMA), plaintext)
        } finally {
            plaintext.fill(0)
        }
        db.runInTransaction {
            insertBounded(
                QueueRow(
                    owner.tenant.toString(),
                    owner.user.toString(),
                    event.toString(),
                    AudioPayload.SCHEMA,
                    protected,
                    upload = "awaiting_upload",
                ),
            )
        }
        val scheduled = try {
            scheduler.enqueueCapture(owner, event)
            true
        } catch (e: Exception) {
            false
        }
        SavedCapture(event.toString(), scheduled)
    }

    internal fun retainedSchema(token: SessionToken, event: UUID): Int? =
        sessions.use(token) { owner ->
            db.rows().retainedSchema(owner.tenant.toString(), owner.user.toString(), event.toString())
        }

    /**
     * Decrypts with the same owner, event and schema context used at save time, so a row stored
     * under another schema or owner does not decrypt here. A missing row fails requireNotNull.
     */
    internal fun retryAudio(token: SessionToken, event: UUID): AudioPayload =
        sessions.use(token) { owner ->
            val row = requireNotNull(
                db.rows().find(owner.tenant.toString(), owner.user.toString(), event.toString()),
            )
            require(row.schema == AudioPayload.SCHEMA) { "Unsupported audio queue schema" }
            val context = CipherContext(owner, event, row.schema)
            val plaintext = cipher.decrypt(context, checkNotNull(row.payload))
            try {
                AudioPayload.decode(plaintext, owner, event)
            } finally {
                plaintext.fill(0)
            }
        }

    /**
     * Decrypt, decode, attach the grant, re-encrypt and update all happen in one transaction. Each
     * intermediate buffer is cleared in its own finally, and the decoded payload is cleared even
     * if the update throws.
     */
    internal fun retainGrant(token: SessionToken, event: UUID, grant: AudioGrant) {
        sessions.use(token) { owner ->
            db.runInTransaction {
                val row = requireNotNull(
                    db.rows().find(owner.tenant.toString(), owner.user.toString(), event.toString()),
                )
                require(row.schema == AudioPayload.SCHEMA && row.payload != null)
                val context = CipherContext(owner, event, row.schema)
                val clear = cipher.decrypt(context, row.payload)
                val payload = try {
                    AudioPayload.decode(clear, owner, event)
                } finally {
                    clear.fill(0)
                }
                try {
                    val updated = payload.withGrant(grant)
                    val next = try {
                        updated.encode()
                    } finally {
                        updated.clear()
                    }
                    val protected = try {
                        cipher.encrypt(CipherContext(owner, event, row.schema), next)
                    } finally {
                        next.fill(0)
                    }
                    db.rows().update(row.copy(payload = protected))
                } finally {
                    payload.clear()
                }
            }
        }
    }

    fun status(): List<QueueStatus> =
        sessions.use { owner -> db.rows().list(owner.tenant.toString(), owner.user.toString()) }

    /**
     * The pause runs through the session gate, and the row update commits in its own transaction.
     */
    fun pauseSession() {
        sessions.pause { owner ->
            db.runInTransaction { db.rows().pause(owner.tenant.toString(), owner.user.toString()) }
        }
    }

    /**
     * Resumes paused rows and commits them first, then decides the result. With no retained rows
     * it returns true without scheduling; otherwise it returns whether scheduler.enqueue
     * succeeded.
     */
    fun reconcile(): Boolean = sessions.use { owner ->
        check(!db.inTransaction())
        db.runInTransaction {
            db.rows().resume(owner.tenant.toString(), owner.user.toString())
        }
        !db.rows().hasRetained(owner.tenant.toString(), owner.user.toString()) || schedule(owner)
    }

    /**
     * Accepts only schema 1 rows and returns the decrypted bytes without zeroing them. A row whose
     * payload was dropped by a protected receipt fails checkNotNull.
     */
    internal fun retryBytes(token: SessionToken, event: UUID): ByteArray =
        sessions.use(token) { owner ->
            val row = requireNotNull(
                db.rows().find(owner.tenant.toString(), owner.user.toString(), event.toString()),
            )
            require(row.schema == 1) { "Unsupported typed queue schema" }
            cipher.decrypt(
                CipherContext(owner, event, row.schema),
                checkNotNull(row.payload) { "Payload already protected" },
            )
        }

    internal fun delivery(token: SessionToken, event: UUID): String? =
        sessions.use(token) { owner ->
            db.rows().retainedDelivery(owner.tenant.toString(), owner.user.toString(), event.toString())
        }

    internal fun retainedEvents(token: SessionToken, after: String, upper: String): List<String> =
        sessions.use(token) { owner ->
            db.rows().retainedEvents(owner.tenant.toString(), owner.user.toString(), after, upper)
        }

    internal fun lastRetainedEvent(token: SessionToken): String? =
        sessions.use(token) { owner ->
            db.rows().lastRetainedEvent(owner.tenant.toString(), owner.user.toString())
        }

    internal fun pauseDelivery(token: SessionToken, event: UUID) {
        sessions.use(token) { owner ->
            db.rows().pauseEvent(owner.tenant.toString(), owner.user.toString(), event.toString())
        }
    }

    /**
     * The token is checked by use, but the pause then acts on the owner that pauseSession obtains
     * from sessions.pause.
     */
    internal fun pauseUnauthorized(token: SessionToken) {
        sessions.use(token) { pauseSession() }
    }

    /**
     * The receipt's status strings are checked against fixed vocabularies before the database is
     * touched, so a malformed receipt changes nothing.
     */
    internal fun applyReceipt(token: SessionToken, expectedEvent: UUID, receipt: ServerReceipt) {
        sessions.use(token) { owner ->
            require(receipt.eventId == expectedEvent) { "Receipt does not match the requested capture" }
            require(receipt.upload in setOf("not_required", "awaiting_upload", "verifying", "verified", "rejected", "expired"))
            require(receipt.core in setOf("pending", "processing", "ready", "failed", "paused"))
            require(receipt.durability in setOf("pending", "protected", "failed"))
            db.runInTransaction {
                val row = requireNotNull(
                    db.rows().find(owner.tenant.toString(), owner.user.toString(), receipt.eventId.toString()),
                )
                require(row.schema in setOf(1, AudioPayload.SCHEMA)) { "Unsupported queue schema" }
                // An audio row can only become protected once its upload is verified. For example,
                // durability "protected" with upload "verifying" throws, and the row is left
                // unchanged.
                require(
                    row.schema != AudioPayload.SCHEMA ||
                        receipt.durability != "protected" ||
                        receipt.upload == "verified",
                ) { "Audio protection requires verified upload" }
                // Once a row is protected, any later receipt is ignored, so a late "pending"
                // cannot move it backward.
                if (row.durability != "protected") {
                    db.rows().update(
                        row.copy(
                            // A protected receipt drops the local encrypted payload.
                            payload = if (receipt.durability == "protected") null else row.payload,
                            delivery = "received",
                            upload = receipt.upload,
                            core = receipt.core,
                            durability = receipt.durability,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Any exception from enqueue is turned into false, so reconcile reports the failure instead of
     * throwing.
     */
    private fun schedule(owner: Principal): Boolean =
        try {
            scheduler.enqueue(owner)
            true
        } catch (e: Exception) {
            false
        }

    internal companion object {
        const val MAX_RETAINED_EVENTS = 256
        const val MAX_RETAINED_BYTES = 32L * 1024 * 1024
    }
}
