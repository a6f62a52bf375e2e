/*
 * Pairs a clip's frame count with its pre-skip, as built by OggOpusValidator.inspect.
 */
package app.life.capture

data class OggInfo(val frames: Long, val preSkip: Int)
