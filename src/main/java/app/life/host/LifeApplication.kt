/*
 * Opens a NativeHostRuntime when the app starts and exposes it, and its capture runtime, through
 * the two host interfaces.
 */
package app.life.host

import android.app.Application

import app.life.capture.NativeAuthHost
import app.life.capture.NativeCaptureHost
import app.life.capture.NativeCaptureRuntime
import app.life.capture.NativeHostRuntime

class LifeApplication : Application(), NativeAuthHost, NativeCaptureHost {
    override lateinit var nativeAuthHost: NativeHostRuntime
        private set

    /**
     * Reading this before onCreate sets the lateinit field throws, so callers need the application
     * to be created first.
     */
    override val nativeCapture: NativeCaptureRuntime
        get() = nativeAuthHost.capture

    override fun onCreate() {
        super.onCreate()
        nativeAuthHost = NativeHostRuntime.open(this)
    }
}
