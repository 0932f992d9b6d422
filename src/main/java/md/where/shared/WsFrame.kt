package md.where.shared

import kotlinx.serialization.Serializable

/**
 * Polymorphic frame; implemented by [WsMsg], [WsSlot] and [WsSync].
 */
@Serializable
sealed interface WsFrame
