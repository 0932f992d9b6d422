/*
 * Holds the whole app state as one serializable immutable value, with lookups that fall back to
 * defaults for unknown accounts.
 */
package md.where.app

import kotlinx.serialization.Serializable
import md.where.shared.Contact
import md.where.shared.GrantInfo
import md.where.shared.Me

@Serializable
data class AppState(
    val session: Session? = null,
    val me: Me? = null,
    val contacts: List<Contact> = emptyList(),
    /** keyed by contact accountId */
    val policies: Map<String, ContactPolicy> = emptyMap(),
    /** keyed by accountId */
    val grants: Map<String, GrantInfo> = emptyMap(),
    val outgoing: Map<String, Outgoing> = emptyMap(),
    val log: List<LogEntry> = emptyList(),
    val settings: Settings = Settings(),
    val pins: Map<String, PinnedKey> = emptyMap(),
    val warnings: List<String> = emptyList(),
) {
    /**
     * An account with no stored policy gets a fresh default ContactPolicy, which is not added to
     * policies.
     */
    fun policy(accountId: String): ContactPolicy = policies[accountId] ?: ContactPolicy()
    fun contact(accountId: String): Contact? = contacts.firstOrNull { it.accountId == accountId }
    /**
     * Checks the session account first, so it reads "You" even if it is also in contacts; ids
     * found in neither read "Unknown".
     */
    fun nameOf(accountId: String): String =
        if (accountId == session?.accountId) "You" else contact(accountId)?.displayName ?: "Unknown"
}
