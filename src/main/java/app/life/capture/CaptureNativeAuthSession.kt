/*
 * Adapts the capture runtime to NativeAuthSession. It reports the current session generation as
 * text, or null when no session is available.
 */
package app.life.capture

class CaptureNativeAuthSession(
    private val runtime: NativeCaptureRuntime,
) : NativeAuthSession {
    override fun activate(owner: Principal) {
        runtime.activateVerifiedPrincipal(owner)
    }

    override fun pause() {
        runtime.pauseSession()
    }

    override fun generation(): String? = try {
        runtime.queue.sessions.current().generation.toString()
    } catch (_: SessionUnavailable) {
        null
    }
}
