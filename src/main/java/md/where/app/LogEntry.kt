/*
 * One serializable log record made of one Long and three strings.
 */
package md.where.app

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer from this annotation.
 */
@Serializable
data class LogEntry(val at: Long, val who: String, val kind: String, val detail: String)
