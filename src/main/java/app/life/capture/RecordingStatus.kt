/*
 * Recording state snapshot; every field after state defaults to zero or null.
 */
package app.life.capture

data class RecordingStatus(
    val state: String,
    val elapsedMs: Long = 0L,
    val eventId: String? = null,
    val scheduled: Boolean? = null,
    val failure: String? = null,
)
