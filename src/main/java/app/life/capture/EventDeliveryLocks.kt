package app.life.capture

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** One delivery at a time for each owner and event; a second caller is answered by busy. */
object EventDeliveryLocks {
    private val held = ConcurrentHashMap.newKeySet<Pair<Principal, UUID>>()

    @Throws(InterruptedException::class)
    fun <T> use(owner: Principal, event: UUID, busy: () -> T, block: () -> T): T {
        val key = owner to event
        if (!held.add(key)) return busy()
        try {
            return block()
        } finally {
            held.remove(key)
        }
    }
}
