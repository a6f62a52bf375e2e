/*
 * Owner paired with a random generation; tokens are equal only when both match.
 */
package app.life.capture

import java.util.UUID

data class SessionToken(val owner: Principal, val generation: UUID)
