/*
 * Pairs a tenant UUID with a user UUID as one value.
 */
package app.life.capture

import java.util.UUID

data class Principal(val tenant: UUID, val user: UUID)
