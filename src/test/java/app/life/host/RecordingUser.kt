package app.life.host

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import app.life.capture.AudioRecordingActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Plays the user at AudioRecordingActivity (allow the microphone or not, start, stop or cancel)
 * and the device around it: a microphone that hands over frames of silence, then nothing, and the
 * system that hands the screen's result back to MainActivity.
 */
class RecordingUser(private val phone: Phone, frames: Int, private val allows: Boolean = true, private val cancels: Boolean = false) {
    /** The start button's texts as the user saw them. */
    val startTexts = mutableListOf<String>()
    private var left = frames * 2
    private var request: Intent? = null
    private var screen: ActivityController<AudioRecordingActivity>? = null
    private var stopped = false

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
                synchronized(this@RecordingUser) { minOf(left, sizeInBytes).also { left -= it } }
        })
    }

    fun step() {
        val started = shadowOf(phone.app).nextStartedActivity
        if (started?.component?.className == AudioRecordingActivity::class.java.name) {
            request = started
            screen = Robolectric.buildActivity(AudioRecordingActivity::class.java, started).setup()
            press(android.R.id.button1)
            val granted = if (allows) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            if (allows) shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            screen!!.get().onRequestPermissionsResult(
                AudioRecordingActivity.MICROPHONE_REQUEST, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(granted),
            )
            if (!screen!!.get().isFinishing) press(if (cancels) android.R.id.button3 else android.R.id.button1)
        }
        val activity = screen?.get() ?: return
        // The screen renders on a 200 ms tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        if (!stopped && synchronized(this) { left == 0 } && !activity.isFinishing) { stopped = true; press(android.R.id.button2) }
        if (activity.isFinishing) {
            screen = null
            shadowOf(phone.main).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
    }

    private fun press(id: Int) {
        val activity = screen!!.get()
        startTexts += activity.findViewById<Button>(android.R.id.button1)!!.text.toString()
        activity.findViewById<Button>(id)!!.performClick()
    }
}
