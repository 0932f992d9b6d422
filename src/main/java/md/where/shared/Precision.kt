package md.where.shared

/** Location precision in meters. 0 = exact. */
object Precision {
    const val EXACT = 0
    const val MAX = 30_000
    val PRESETS = listOf(0, 250, 500, 1000, 2000, 5000, 10000, 30000)

    /** null => no access. */
    fun label(m: Int?): String = when {
        m == null -> "No access"
        m == 0 -> "Exact"
        // Values below 1000 show as meters; larger ones truncate to whole km, so 2500 reads "~2
        // km".
        m < 1000 -> "~$m m"
        else -> "~${m / 1000} km"
    }

    /** The coarser of two precisions; null (no access) dominates. */
    fun coarser(a: Int?, b: Int?): Int? =
        if (a == null || b == null) null else maxOf(a, b)
}
