package md.where.app

import kotlinx.serialization.Serializable

/**
 * A peer's pinned public keys.
 */
@Serializable
data class PinnedKey(
    val encPub: String, // encryption public key
    val sigPub: String, // signing public key
    val firstSeen: Long, // when the keys were first seen
)
