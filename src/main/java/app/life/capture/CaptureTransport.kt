/*
 * Exchanges one event's optional payload under a credential and returns the reply, or throws
 * IOException.
 */
package app.life.capture

import java.io.IOException
import java.util.UUID

fun interface CaptureTransport {
    @Throws(IOException::class)
    fun exchange(event: UUID, credential: VerifiedCredential, bytes: ByteArray?): DeliveryReply
}
