package md.where.shared

import kotlinx.serialization.Serializable

/**
 * A message payload.
 *
 * Serialized as a JSON object with a `t` discriminator. The serializer ignores
 * unknown keys, so adding fields to an existing variant is backward-compatible.
 */
@Serializable
sealed interface Payload
