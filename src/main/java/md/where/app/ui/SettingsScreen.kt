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
import md.where.app.ui.`ComposableSingletons$ScreensKt` as S

@Composable
fun SettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val state by Engine.store.state.collectAsState()
    val name = remember { mutableStateOf(state.session?.displayName ?: "") }
    var confirm by remember { mutableStateOf(false) }
    fun run(block: suspend () -> Unit) { scope.launch { runBusyAction(ctx, busy, block) } }
    ScreenScaffold("Settings", nav) {
        OutlinedTextField(name.value, { name.value = it }, label = S.`lambda$1886306514`, singleLine = true)
        Button(onClick = { run(renameSelf(name)) }, enabled = !busy.value, content = S.`lambda$1754486991`)
        val mine = state.me?.devices?.find { it.id == state.session?.deviceId }
        if (mine != null && !mine.primary) {
            Button(onClick = { run { setPrimaryAndSync(mine) } }, enabled = !busy.value, content = S.`lambda$447459339`)
        }
        OutlinedButton(onClick = { run { checkForUpdate(ctx) } }, enabled = !busy.value, content = S.`lambda$1745299526`)
        if (Updater.available.value != null) {
            Button(onClick = { run { installUpdate(ctx, Updater.available) } }, enabled = !busy.value, content = S.`lambda$_589222116`)
        }
        OutlinedButton(onClick = { run { sendDebugReport(ctx) } }, enabled = !busy.value, content = S.`lambda$_1687038904`)
        OutlinedButton(onClick = { confirm = true }, enabled = !busy.value, content = S.`lambda$_1584191547`)
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = S.`lambda$_679641179`,
        text = S.`lambda$_693891324`,
        confirmButton = { TextButton(onClick = { confirm = false; run { logout() } }, content = S.`lambda$425906316`) },
        dismissButton = { TextButton(onClick = { confirm = false }, content = S.`lambda$397406026`) },
    )
}
