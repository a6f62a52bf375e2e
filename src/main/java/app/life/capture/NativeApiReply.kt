package app.life.capture

/** API reply; its string form shows only the status, never the body. */
class NativeApiReply(val status: Int, val body: String) {
    /**
     * Status only, so printing or logging a reply never exposes the body.
     */
    override fun toString(): String = "NativeApiReply($status)"
}
