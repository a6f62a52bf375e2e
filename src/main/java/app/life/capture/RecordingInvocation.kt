package app.life.capture

import java.util.concurrent.Executor

/** Resolves the active session, then re-validates it on the UI executor before admitting the caller. */
class RecordingInvocation(
    private val sessions: SessionGate,
    private val ui: Executor,
) {
    fun dispatch(admit: (SessionToken) -> Unit, unavailable: () -> Unit) {
        val token = try {
            sessions.current()
        } catch (_: SessionUnavailable) {
            unavailable()
            return
        }
        ui.execute {
            try {
                // Checking the token again on the UI executor sends a session replaced or paused
                // since current() to unavailable instead of admit.
                sessions.use(token) {}
                admit(token)
            } catch (_: SessionUnavailable) {
                unavailable()
            }
        }
    }
}
