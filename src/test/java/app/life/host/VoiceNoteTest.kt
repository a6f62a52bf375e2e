/*
 * Records voice notes through the LifeCapture bridge, with a RecordingUser answering the device's
 * prompts, and checks that each saved recording becomes its own queued event that is uploaded
 * until protected. The bytes held by UploadStorageStub must hash to the envelope's sha256, and
 * recordings of 24,000 and 36,000 frames must store different sizes. Denied or cancelled
 * recordings, and any recording before sign-in, save nothing.
 */
package app.life.host

import android.os.Looper
import app.life.capture.AudioPayload
import app.life.stubs.ApiServerStub
import app.life.stubs.LifeHost
import app.life.stubs.UploadStorageStub
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(LifeHost::class)
class VoiceNoteTest {
    private lateinit var phone: Phone

    @Before
    fun start() {
        phone = Phone()
    }

    /**
     * The user's step handles the device side; an answer without success fails the test with the
     * whole answer, so cancelled recordings still report success.
     */
    private fun record(user: RecordingUser) = phone.call("LifeCapture", "recordAudio", device = user::step)
        .also { check(it.getBoolean("success")) { it.toString() } }

    @Test
    fun recordedNotesAreSavedAndUploadedUntilProtected() {
        assertEquals("qualification", phone.data("LifeCapture", "getRecordingStatus").getString("mode"))
        phone.signIn()
        val user = RecordingUser(phone, frames = 24_000)
        val first = record(user).getJSONObject("data")
        assertEquals(listOf("Allow microphone", "Start recording", "Start recording"), user.startTexts)
        assertEquals("saved", first.getString("status"))
        val second = record(RecordingUser(phone, frames = 36_000)).getJSONObject("data")
        assertNotEquals(first.getString("event_id"), second.getString("event_id"))
        val events = listOf(first.getString("event_id"), second.getString("event_id"))
        assertEquals(events.toSet(), phone.rows().keys)
        phone.waitFor {
            // WorkManager's retry after the upload waits on the device's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            phone.rows().values.all { it.getString("durability_state") == "protected" && !it.getBoolean("payload_retained") }
        }
        val sizes = events.map { event ->
            val blob = ApiServerStub.envelope(event)!!.getJSONObject("blob")
            // key() is the last storage key granted for the event, and its stored bytes must match
            // the hash in the envelope.
            val stored = UploadStorageStub.stored(ApiServerStub.key(event)!!)!!
            assertEquals(blob.getString("sha256"), AudioPayload.sha256(stored))
            stored.size
        }
        assertNotEquals(sizes[0], sizes[1])
    }

    @Test
    fun deniedOrCancelledRecordingsAreNotSaved() {
        assertEquals("authentication_required", phone.error("LifeCapture", "recordAudio"))
        phone.signIn()
        assertEquals("cancelled", record(RecordingUser(phone, 24_000, allows = false)).getJSONObject("data").getString("status"))
        assertEquals("cancelled", record(RecordingUser(phone, 24_000, cancels = true)).getJSONObject("data").getString("status"))
        // Neither the denied nor the cancelled recording left a row.
        assertEquals(emptySet<String>(), phone.rows().keys)
    }
}
