package app.life.capture

/** API request; its string form is redacted. */
class NativeApiRequest(val method: String, val path: String, val body: String?) {
    /**
     * Method, path and body are all withheld from logs and string output.
     */
    override fun toString(): String = "NativeApiRequest(redacted)"
}
