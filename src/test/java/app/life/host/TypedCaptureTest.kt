package app.life.host

import app.life.capture.QueueDatabase
import app.life.stubs.ApiServerStub
import app.life.stubs.IdentityProviderStub
import app.life.stubs.LifeHost
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LifeHost::class)
class TypedCaptureTest {
    private lateinit var phone: Phone

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun resetServer() {
        ApiServerStub.refusing = false
        ApiServerStub.misdirectsReceipts = false
    }

    private fun save(text: String) = phone.data("LifeCapture", "saveTyped", JSONObject().put("text", text))

    /**
     * A row counts only when both hold; a null row, not yet listed, short-circuits to false.
     */
    private fun protected(row: JSONObject?) =
        row?.getString("durability_state") == "protected" && !row.getBoolean("payload_retained")

    @Test
    fun savedNotesAreDeliveredInTheBackgroundUntilProtected() {
        phone.signIn()
        val first = save("Coffee with Sam")
        val second = save("Call the dentist")
        assertEquals(true, first.getBoolean("scheduled"))
        assertNotEquals(first.getString("event_id"), second.getString("event_id"))
        val events = listOf(first.getString("event_id"), second.getString("event_id"))
        // rows() is keyed by event id, so the queue holds exactly these two rows.
        assertEquals(events.toSet(), phone.rows().keys)
        phone.waitFor { phone.rows().values.all(::protected) }
        assertEquals("Coffee with Sam", ApiServerStub.envelope(events[0])?.getString("text"))
        assertEquals("Call the dentist", ApiServerStub.envelope(events[1])?.getString("text"))
    }

    @Test
    fun aRefusedDeliveryIsRetainedPausedAtLogoutAndDeliveredAfterReconcile() {
        phone.signIn()
        ApiServerStub.refusing = true
        val event = save("Refused for now").getString("event_id")
        // Waiting for a refusal shows a delivery was tried before the row is checked for its
        // payload.
        phone.waitFor { ApiServerStub.refusals > 0 }
        assertEquals(true, phone.rows().getValue(event).getBoolean("payload_retained"))
        phone.data("LifeAuth", "logout")
        assertEquals("paused", storedDelivery(event))
        ApiServerStub.refusing = false
        phone.signIn()
        assertEquals(true, phone.data("LifeCapture", "reconcile").getBoolean("scheduled"))
        phone.waitFor { protected(phone.rows()[event]) }
        assertEquals("Refused for now", ApiServerStub.envelope(event)?.getString("text"))
    }

    /** The delivery state on the device's disk, read while nobody is signed in. */
    private fun storedDelivery(event: String): String? = Executors.newSingleThreadExecutor().submit<String?> {
        // Runs on its own thread and blocks on get(); the database is closed even when the lookup
        // throws, and an absent row gives null.
        val database = QueueDatabase.open(phone.app)
        try {
            database.rows().find(IdentityProviderStub.tenant.toString(), IdentityProviderStub.user.toString(), event)?.delivery
        } finally { database.close() }
    }.get()

    @Test
    fun callsNeedASessionAndText() {
        // Before sign-in each capture call answers authentication_required, saveTyped even with
        // valid text.
        assertEquals("authentication_required", phone.error("LifeCapture", "saveTyped", JSONObject().put("text", "x")))
        assertEquals("authentication_required", phone.error("LifeCapture", "listQueueStatus"))
        assertEquals("authentication_required", phone.error("LifeCapture", "reconcile"))
        phone.signIn()
        assertEquals("invalid_capture", phone.error("LifeCapture", "saveTyped"))
    }

    @Test
    fun aReceiptForAnotherEventIsRefused() {
        phone.signIn()
        // The stub now puts a random UUID in each receipt's event_id, so the row ends paused with
        // its payload kept.
        ApiServerStub.misdirectsReceipts = true
        val event = save("Misdirected").getString("event_id")
        phone.waitFor { phone.rows().getValue(event).getString("delivery_state") == "paused" }
        assertEquals(true, phone.rows().getValue(event).getBoolean("payload_retained"))
    }

    @Test
    fun aFullQueueAnswersQueueFull() {
        phone.signIn()
        // Refusal keeps every row retained, so the queue fills instead of draining.
        ApiServerStub.refusing = true
        val mebibyte = "x".repeat(1024 * 1024)
        // 31 rows of 1 MiB, then one more passes 32 MiB charged.
        repeat(31) { save(mebibyte) }
        // This refused save adds no row: the 31 rows above plus the 225 below make 256.
        assertEquals("queue_full", phone.error("LifeCapture", "saveTyped", JSONObject().put("text", mebibyte)))
        // 256 rows in all, then one more passes the count.
        repeat(256 - 31) { save("small") }
        assertEquals("queue_full", phone.error("LifeCapture", "saveTyped", JSONObject().put("text", "small")))
    }
}
