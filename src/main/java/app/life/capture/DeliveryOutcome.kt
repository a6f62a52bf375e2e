/*
 * Lists the three delivery results: complete, retry later or paused.
 */
package app.life.capture

enum class DeliveryOutcome {
    COMPLETE,
    RETRY,
    PAUSED,
}
