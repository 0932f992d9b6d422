/*
 * Lists the features, each with a display title and an inheritsBase flag.
 */
package md.where.shared

enum class Feature(val title: String, val inheritsBase: Boolean) {
    REQUEST("Location requests", true),
    /**
     * Only HEARTBEAT and SAFE_ARRIVAL set inheritsBase to false.
     */
    HEARTBEAT("Last-known location", false),
    SAFE_ARRIVAL("Arrived safely", false),
    CHECKIN("Missed check-in", true),
    LAST_GASP("Low battery last ping", true),
    SOS("SOS", true),
}
