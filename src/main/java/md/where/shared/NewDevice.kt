/*
 * Serializable record of a device's name and platform plus its encPub and sigPub strings.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class NewDevice(
    val name: String,
    val platform: String,
    val encPub: String,
    val sigPub: String,
)
