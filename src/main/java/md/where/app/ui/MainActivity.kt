/*
 * Holds a Compose back stack of Route values and draws the screen for the top entry, or the auth
 * screen while there is no session. Launch and new intents change the stack in two ways: an
 * account extra puts Home with a person screen on top, and an invite link stores its ref for
 * HomeScreen and resets to Home. The stack also resets to Home whenever the session's device id
 * changes.
 */
package md.where.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import md.where.app.Engine

class MainActivity : ComponentActivity() {
    /**
     * Starts with Home, and neither pop nor back removes the last entry, so stack.last() always
     * has a route to draw.
     */
    private val stack = mutableStateListOf<Route>(Route.Home)
    private val pendingInvite = mutableStateOf<String?>(null)   // set when opened via an invite link

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a route set by the launching intent is already on the stack
        // at the first composition.
        handle(intent)
        setContent {
            WhereTheme {
                val state by Engine.store.state.collectAsState()
                // Reset to Home when the signed-in device changes,
                // otherwise a stale screen from a previous session stays on top.
                val acct = remember { mutableStateOf(state.session?.deviceId) }
                if (state.session?.deviceId != acct.value) {
                    acct.value = state.session?.deviceId
                    stack.clear(); stack.add(Route.Home)
                }
                // Returning here skips BackHandler and routing, so stack changes made while signed
                // out only show once a session exists.
                if (state.session == null) {
                    AuthScreen()
                    return@WhereTheme
                }
                // Disabled at one entry so system back leaves the activity instead of emptying the
                // stack.
                BackHandler(enabled = stack.size > 1) { stack.removeAt(stack.lastIndex) }
                val nav = Nav(
                    push = { stack.add(it) },
                    pop = { if (stack.size > 1) stack.removeAt(stack.lastIndex) },
                )
                when (val r = stack.last()) {
                    Route.Home -> HomeScreen(nav, pendingInvite)
                    is Route.Person -> PersonScreen(nav, r.account)
                    is Route.Device -> DeviceScreen(nav, r.id)
                    Route.Log -> LogScreen(nav)
                    Route.Settings -> SettingsScreen(nav)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }
    private fun handle(i: Intent?) {
        i?.getStringExtra("account")?.let { acct ->
            if (acct != Engine.myAccount) { stack.clear(); stack.add(Route.Home); stack.add(Route.Person(acct)) }
        }
        // Universal link: https://app.example/i/<ref>
        // (and where://invite/<ref>): keep the ref for the invite dialog.
        i?.data?.let { uri ->
            val ref = when {
                uri.scheme == "where" && uri.host == "invite" -> uri.lastPathSegment
                uri.host == "app.example" &&
                    uri.path?.startsWith("/i/") == true -> uri.lastPathSegment
                else -> null
            }
            if (ref != null) {
                pendingInvite.value = ref
                stack.clear(); stack.add(Route.Home)
            }
        }
    }
}
