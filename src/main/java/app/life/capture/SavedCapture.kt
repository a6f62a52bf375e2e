/*
 * Event identifier of a saved capture and whether it was scheduled.
 */
package app.life.capture

data class SavedCapture(val eventId: String, val scheduled: Boolean)
