/*
 * An IllegalStateException with a fixed message about a full offline queue.
 */
package app.life.capture

class OfflineQueueCapacity internal constructor() : IllegalStateException("A moment's offline queue capacity reached")
