package md.where.shared

import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Deterministic grid-snap for privacy-by-default location. Pure, no platform deps.
 *
 * Each distinct radius r gets its own offset and cell size:
 *
 *   offsetLat, offsetLon = HMAC(contactSecret, "grid:<r>")[0..16], two 53-bit
 *                          fractions mapped to [0, cell_r)
 *   cell_r    = r * SQRT2  (a diagonal sqrt(2)·r cell still lies within r of its
 *                           center, and any point is within r of its own center, so
 *                           "snapped within r of truth" holds with no corner clipping)
 *
 * The HMAC key is the per-relationship `contactSecret`, so the cell lines are
 * secret-shifted.
 *
 * Snap in meters: v = offset + floor((v - offset)/cell)*cell, then +cell/2 to reach
 * the cell center.
 *
 * r <= 0 => exact precision, snap is the identity.
 *
 * Longitude uses the cosine of the snapped latitude so cells stay ~square on Earth.
 */
object Grid {
  private const val M_PER_DEG = 111_320.0 // meters per degree latitude (spherical)

  /** Result of snapping a point. `radius` is the granularity the fix is published at. */
  data class Snapped(val lat: Double, val lon: Double, val radius: Int)

  fun snap(lat: Double, lon: Double, radiusM: Int, contactSecret: ByteArray): Snapped {
    if (radiusM <= 0) return Snapped(lat, lon, 0)

    /**
     * For example, radiusM 100 gives cellM ≈ 141.42 m. Half of that square's diagonal is 100 m, so
     * no point is farther than r from its center.
     */
    val cellM = radiusM * sqrt(2.0) // diagonal sqrt(2)*r keeps corners within r

    // Two HMAC-derived fractions in [0,1) shift the lattice; width == cell for containment.
    val u = ByteBuffer.wrap(
      Crypto.hmacSha256(contactSecret, "grid:$radiusM".encodeToByteArray()),
    )
    /**
     * The top 53 bits of the first 8 HMAC bytes, divided by 2^53, give a fraction in [0,1) that a
     * Double holds exactly.
     */
    val uLat = ((u.long ushr 11) / 9007199254740992.0) * cellM
    /**
     * This reads the next 8 bytes, so these two lines must stay in this order.
     */
    val uLon = ((u.long ushr 11) / 9007199254740992.0) * cellM

    /**
     * floor rounds toward negative infinity, so negative coordinates land in their own cell, not
     * the neighbor toward zero.
     */
    val cornerLat = floor((lat * M_PER_DEG - uLat) / cellM) * cellM + uLat
    val halfCell = cellM / 2.0
    val snappedLat = (cornerLat + halfCell) / M_PER_DEG
    // Meters per degree of longitude at the snapped latitude, so cells are ~square in meters.
    val mPerDegLon = cos(PI * snappedLat / 180.0) * M_PER_DEG
    val snappedLonScaled = floor((lon * mPerDegLon - uLon) / cellM) * cellM + uLon + halfCell

    return Snapped(snappedLat, snappedLonScaled / mPerDegLon, radiusM)
  }
}
