/*
 * Lets the Application expose the optional runtime that the redirect activity looks up.
 */
package app.life.capture

interface NativeAuthHost {
    val nativeAuthHost: NativeHostRuntime?
}
