/*
 * Serializable description of one device: id, name, platform, encPub and sigPub strings, primary
 * flag and optional lastSeen.
 */
package md.where.shared

import kotlinx.serialization.Serializable

/**
 * Because lastSeen defaults to null, it may be left out when constructing or decoding.
 */
@Serializable
data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    val encPub: String,
    val sigPub: String,
    val primary: Boolean,
    val lastSeen: Long? = null,
)
