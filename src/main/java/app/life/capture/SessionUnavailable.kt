package app.life.capture

/** Emitted when native authentication is absent or an operation outlives the active generation. */
class SessionUnavailable : IllegalStateException("Native authentication is required")
