/*
 * Lists the store's log entries newest first, each with its time, the name for its who value and
 * its detail; the list recomposes whenever the store state changes.
 */
package md.where.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import md.where.app.Engine

/** The activity log, newest first. */
@Composable
fun LogScreen(nav: Nav) {
    val state by Engine.store.state.collectAsState()
    val fmt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
    ScreenScaffold("Activity", nav) {
        if (state.log.isEmpty()) Text("Nothing yet.")
        // asReversed gives a reversed view without copying, so the entries Store.log appends last
        // come first.
        state.log.asReversed().forEach { e ->
            Column {
                Text(fmt.format(Date(e.at)) + " · " + state.nameOf(e.who), style = MaterialTheme.typography.labelMedium)
                Text(e.detail)
            }
        }
    }
}
