package app.life.capture

/** Refusal carrying one of a fixed set of codes; the message never includes request details. */
class NativeApiRefusal(val code: String) : RuntimeException("Native API request refused") {
    init {
        // Any code outside CODES throws IllegalArgumentException, so only the fixed set can ever
        // be raised.
        require(code in CODES)
    }
    companion object {
        val CODES = setOf(
            "login_required", "not_allowed", "request_too_large", "response_too_large",
            "unsupported_response", "network_unavailable", "api_unavailable", "busy",
        )
    }
}
