package md.where.app

import kotlinx.serialization.Serializable
import md.where.shared.LocateReply

/** An outgoing request: who we asked, when, and how it ended if it ended. */
@Serializable
data class Outgoing(
    val reqId: String,
    val account: String,
    val device: String,
    val want: Int,
    val sentAt: Long,
    val state: ReqState,
    val reply: LocateReply? = null,
    val repliedAt: Long? = null,
    val info: String? = null,
)
