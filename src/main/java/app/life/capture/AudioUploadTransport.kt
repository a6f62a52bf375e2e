/*
 * Declares the delivery calls for an event's audio. grant and confirm take a verified credential
 * and may throw IOException, while put and validate act on an owner and an AudioGrant.
 */
package app.life.capture

import java.io.IOException
import java.util.UUID

interface AudioUploadTransport {
    @Throws(IOException::class)
    fun grant(event: UUID, credential: VerifiedCredential): DeliveryReply
    @Throws(IOException::class)
    fun put(owner: Principal, event: UUID, grant: AudioGrant, bytes: ByteArray): Int
    fun validate(owner: Principal, event: UUID, grant: AudioGrant)
    @Throws(IOException::class)
    fun confirm(event: UUID, credential: VerifiedCredential): DeliveryReply
}
