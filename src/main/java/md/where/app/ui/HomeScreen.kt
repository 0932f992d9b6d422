/*
 * Builds the home list from the live store state. It shows a permission card while location or
 * notification access is missing, then warnings, asks waiting in Responder, contacts and this
 * account's other devices. Locate buttons start requests through Engine, and tapping a row pushes
 * a route onto nav. Two dialogs sit outside the Scaffold: one adds a person by invite link or
 * code, and the other answers an invite handed in through pendingInvite, which this screen sets
 * back to null once the invite is accepted or dismissed.
 */
package md.where.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import md.where.app.Engine
import md.where.app.LinkService
import md.where.app.Responder
import md.where.shared.Feature
import md.where.shared.Precision
import md.where.app.ui.ScreenSlots as S

/** The permissions that people's requests need and that are not granted yet. */
private fun missingPermissions(ctx: Context): List<String> =
    (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
        if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        .filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }

/**
 * The caller owns pendingInvite; setting it to null here is what closes the invite dialog.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(nav: Nav, pendingInvite: MutableState<String?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single flag covers every busy action on this screen, so sharing, adding a code and
    // accepting an invite disable each other while any of them runs.
    val busy = remember { mutableStateOf(false) }
    val state by Engine.store.state.collectAsState()
    var adding by remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Seeded on first composition from missingPermissions, which lists POST_NOTIFICATIONS only on
    // API 33 and up, where it is a runtime permission.
    var missing by remember { mutableStateOf(missingPermissions(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The list is recomputed from the system rather than from the result map, so a partial
        // grant leaves exactly what is still missing; regrant then runs whatever the outcome.
        missing = missingPermissions(ctx)
        LinkService.regrant(ctx)
    }
    LifecycleResumeEffect(Unit) {
        // Permissions can change in system settings while the app is in the background, so each
        // resume checks them again.
        missing = missingPermissions(ctx)
        // The resume block must end with a pause-or-dispose result, which is built here from the
        // effect scope.
        SetupCardPauseOrDispose(this)
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Where") }, actions = {
                IconButton(onClick = { nav.push(Route.Log) }, content = S.activityIcon)
                IconButton(onClick = { nav.push(Route.Settings) }, content = S.settingsIcon)
            })
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(text = S.addPersonText, icon = S.addPersonIcon, onClick = { adding = true })
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The card goes away only when a recheck, on resume or after the prompt, finds nothing
            // missing.
            if (missing.isNotEmpty()) item {
                Card {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Allow location and notifications, so that people you trust can request your location.")
                        // Asks only for the permissions still missing, as the array the contract
                        // takes.
                        Button(onClick = { ask.launch(missing.toTypedArray()) }, content = S.allowPermissionsButton)
                    }
                }
            }
            items(state.warnings) { Text(it, color = MaterialTheme.colorScheme.error) }
            // Each pending entry destructures as request id, asking account and wanted precision,
            // and each button resolves that request id with its own decision.
            items(Responder.pending()) { (reqId, account, want) ->
                Card {
                    Column(Modifier.padding(16.dp)) {
                        Text("${state.nameOf(account)} asks for your location (${Precision.label(want)})")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { Responder.resolve(reqId, Responder.Decision.REQUESTED) }, content = S.shareAskButton)
                            // Responder gives an ask a fallback only when their access is instant.
                            if (state.policy(account).effective(Feature.REQUEST).instant)
                                OutlinedButton(onClick = { Responder.resolve(reqId, Responder.Decision.ALLOWED) }, content = S.sendAllowedAskButton)
                            TextButton(onClick = { Responder.resolve(reqId, Responder.Decision.DENY) }, content = S.declineAskButton)
                        }
                    }
                }
            }
            item { Text("People", style = MaterialTheme.typography.titleMedium) }
            if (state.contacts.isEmpty()) item { Text("No one yet. Add a person you trust.") }
            // A contact's row uses its first primary device. With none, the Locate button is
            // disabled and the lookup with a null id leaves the status line blank.
            items(state.contacts) { c ->
                val primary = c.devices.firstOrNull { it.primary }
                ListItem(
                    headlineContent = { Text(c.displayName) },
                    supportingContent = { Text(state.outgoing[primary?.id]?.state?.name ?: "") },
                    trailingContent = {
                        Button(onClick = {
                            primary?.let {
                                // Asks for the precision this contact granted for REQUEST. With no
                                // grants entry, or no REQUEST grant in it, the request asks for
                                // EXACT.
                                val granted = state.grants[c.accountId]?.grants?.get(Feature.REQUEST)
                                Engine.requestLocation(c.accountId, it, granted ?: Precision.EXACT, null)
                            }
                        }, enabled = primary != null, content = S.locateContactButton)
                    },
                    modifier = Modifier.clickable { nav.push(Route.Person(c.accountId)) },
                )
            }
            // With no account loaded, neither the heading nor any device is shown; this device is
            // left out by comparing ids with Engine.myDevice.
            state.me?.let { me ->
                val others = me.devices.filter { it.id != Engine.myDevice }
                if (others.isNotEmpty()) item { Text("Your other devices", style = MaterialTheme.typography.titleMedium) }
                items(others) { d ->
                    ListItem(
                        headlineContent = { Text(d.name) },
                        supportingContent = { Text(state.outgoing[d.id]?.state?.name ?: "") },
                        trailingContent = {
                            Button(onClick = { Engine.requestLocation(me.accountId, d, Precision.EXACT, null) },
                                content = S.locateOtherDeviceButton)
                        },
                        modifier = Modifier.clickable { nav.push(Route.Device(d.id)) },
                    )
                }
            }
        }
    }
    // The add dialog stays open after sharing the invite. The lambda handed to addContactAccept
    // closes it and clears the code when it is called.
    if (adding) AlertDialog(
        onDismissRequest = { adding = false },
        title = S.addPersonTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Send them your invite link, or type the code they sent you.")
                OutlinedButton(onClick = { scope.launch { runBusyAction(ctx, busy, shareInvite(ctx)) } },
                    enabled = !busy.value, content = S.shareInviteButton)
                // Input is trimmed on every change, so pasted codes lose surrounding whitespace
                // and a code of only spaces stays empty, which keeps Add disabled.
                OutlinedTextField(code.value, { code.value = it.trim() }, label = S.codeLabel, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { runBusyAction(ctx, busy, addContactAccept(ctx, { adding = false; code.value = "" }, code)) } },
                enabled = !busy.value && code.value.isNotEmpty(), content = S.addCodeButton)
        },
        dismissButton = { TextButton(onClick = { adding = false }, content = S.closeAddPersonButton) },
    )
    // Confirming clears pendingInvite before acceptCode launches, so the dialog closes at once.
    // The code to accept was already captured as invite.
    pendingInvite.value?.let { invite ->
        AlertDialog(
            onDismissRequest = { pendingInvite.value = null },
            title = S.acceptInviteTitle,
            text = { Text("Accept this invite? You and the person who sent it can then request each other's location.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingInvite.value = null
                    scope.launch { runBusyAction(ctx, busy, acceptCode(invite, ctx, nav)) }
                }, enabled = !busy.value, content = S.acceptInviteButton)
            },
            dismissButton = { TextButton(onClick = { pendingInvite.value = null }, content = S.cancelInviteButton) },
        )
    }
}
