package md.where.app

import kotlinx.serialization.Serializable
import md.where.shared.Crypto
import md.where.shared.Feature

/**
 * What a contact sees and is shared through. A [base] [Access] applies to every feature that
 * inherits it; per-feature [overrides] replace it for one feature only.
 */
@Serializable
data class ContactPolicy(
    val base: Access = Access(precision = 1000, instant = true),
    val overrides: Map<Feature, Access> = emptyMap(),
    val gridSecret: String = Crypto.b64(Crypto.random(32)),
) {
    /**
     * An override always wins, even for features that don't inherit base; otherwise non-inheriting
     * features get null precision and instant off.
     */
    fun effective(f: Feature): Access =
        overrides[f] ?: if (f.inheritsBase) base else Access(null, false)

    /** Precision per feature for on-map visibility. */
    fun grants(): Map<Feature, Int?> = Feature.entries.associateWith { effective(it).precision }
}
