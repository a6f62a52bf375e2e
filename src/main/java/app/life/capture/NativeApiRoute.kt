package app.life.capture

/** Route description: method, path pattern, allowed query keys and timeout. */
class NativeApiRoute(
    val method: String,
    pattern: String,
    val query: Set<String> = emptySet(),
    val timeoutSeconds: Long = 20,
) {
    /**
     * Compiled once at construction; the pattern is a regex, not a literal path.
     */
    val regex = Regex(pattern)
}
