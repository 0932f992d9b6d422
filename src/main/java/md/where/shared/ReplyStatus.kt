/*
 * Serializable set of six reply outcomes, encoded by their constant names.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable enum class ReplyStatus { OK, PENDING, DENIED, NO_FIX, BAD_PIN, LOCKED }
