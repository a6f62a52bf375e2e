/*
 * Lets an implementing class expose its NativeCaptureRuntime through one read-only property.
 */
package app.life.capture

interface NativeCaptureHost {
    val nativeCapture: NativeCaptureRuntime
}
