/*
 * Thrown by RecordingControl.checkActive once cancellation or thread interruption is seen.
 */
package app.life.capture

class RecordingCancelled : IllegalStateException("Recording cancelled")
