/*
 * Builds the settings page: a name field with save, a make-primary button for this device, update
 * check and install, debug log sending, and sign out behind a confirmation dialog. Every action
 * goes through run, which launches runBusyAction in the screen's coroutine scope with one shared
 * busy flag. Each button is disabled while that flag is true, so one action runs at a time. The
 * screen reads the current session, device list and update offer from Engine.store and
 * Updater.available, and shows or hides buttons as those values change.
 */
package md.where.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import md.where.app.Engine
import md.where.app.Updater
import md.where.app.ui.ScreenSlots as S

@Composable
fun SettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by every action and read by every button's enabled flag.
    val busy = remember { mutableStateOf(false) }
    val state by Engine.store.state.collectAsState()
    // Set only on first composition, from the session at that moment, so later state changes never
    // overwrite what the user is typing; it starts empty when there is no session.
    val name = remember { mutableStateOf(state.session?.displayName ?: "") }
    var confirm by remember { mutableStateOf(false) }
    fun run(block: suspend () -> Unit) { scope.launch { runBusyAction(ctx, busy, block) } }
    ScreenScaffold("Settings", nav) {
        OutlinedTextField(name.value, { name.value = it }, label = S.nameLabel, singleLine = true)
        Button(onClick = { run(renameSelf(name)) }, enabled = !busy.value, content = S.saveNameButton)
        // Null when the account's devices, the session, or a device with the session's id is
        // missing; then no primary button is shown.
        val mine = state.me?.devices?.find { it.id == state.session?.deviceId }
        if (mine != null && !mine.primary) {
            Button(onClick = { run { setPrimaryAndSync(mine) } }, enabled = !busy.value, content = S.makeThisDevicePrimaryButton)
        }
        OutlinedButton(onClick = { run { checkForUpdate(ctx) } }, enabled = !busy.value, content = S.checkForUpdatesButton)
        // The install button appears only while an update offer is held, for example after a check
        // has found one.
        if (Updater.available.value != null) {
            Button(onClick = { run { installUpdate(ctx, Updater.available) } }, enabled = !busy.value, content = S.installUpdateButton)
        }
        OutlinedButton(onClick = { run { sendDebugReport(ctx) } }, enabled = !busy.value, content = S.sendDebugLogButton)
        OutlinedButton(onClick = { confirm = true }, enabled = !busy.value, content = S.signOutButton)
    }
    // The dialog sits outside the scaffold so it overlays the whole screen; confirm is cleared
    // before logout is launched, so the dialog closes straight away.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = S.signOutTitle,
        text = S.signOutText,
        confirmButton = { TextButton(onClick = { confirm = false; run { logout() } }, content = S.confirmSignOutButton) },
        dismissButton = { TextButton(onClick = { confirm = false }, content = S.cancelSignOutButton) },
    )
}
