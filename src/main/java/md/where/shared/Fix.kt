/*
 * Serializable location reading with lat, lon, acc, src, time and an optional place.
 */
package md.where.shared

import kotlinx.serialization.Serializable

/**
 * Because place defaults to null, it may be left out when decoding.
 */
@Serializable
data class Fix(
    val lat: Double,
    val lon: Double,
    val acc: Float,
    val src: String,
    val time: Long,
    val place: String? = null,
)
