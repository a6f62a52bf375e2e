/*
 * The controller calls activate when it first issues a credential and pause on every invalidation.
 * The default null generation makes an active controller report "unavailable".
 */
package app.life.capture

interface NativeAuthSession {
    fun activate(owner: Principal)
    fun pause()
    fun generation(): String? = null
}
