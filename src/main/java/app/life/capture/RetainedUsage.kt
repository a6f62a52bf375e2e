/*
 * Pairs a retained item count with its charged size in bytes.
 */
package app.life.capture

data class RetainedUsage(val retainedCount: Long, val chargedBytes: Long)
