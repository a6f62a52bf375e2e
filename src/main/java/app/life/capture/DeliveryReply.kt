/*
 * Holds a transport reply as an integer status plus its body text.
 */
package app.life.capture

data class DeliveryReply(
    val status: Int,
    val body: String,
)
