/*
 * Shows one contact: a form to request their location, the policy this account applies to them,
 * and what they grant back. Requests go through Engine.requestLocation to the contact's primary
 * device. The outgoing entry for that device then appears through RequestState, which the device
 * screen also uses. Every policy change is written into the store first and then sent with
 * Engine.sendGrants.
 */
package md.where.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import md.where.app.Access
import md.where.app.ContactPolicy
import md.where.app.Engine
import md.where.app.Outgoing
import md.where.shared.Feature
import md.where.shared.Precision
import md.where.app.ui.ScreenSlots as S

/** One chip a precision, and "No access" when [noAccess]. */
@Composable
fun PrecisionChoice(selected: Int?, noAccess: Boolean, onSelect: (Int?) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A chip is selected when its value equals selected, so a value outside PRESETS leaves
        // every chip unselected.
        Precision.PRESETS.forEach { p -> FilterChip(selected == p, { onSelect(p) }, { Text(Precision.label(p)) }) }
        // A null selection marks No access; with noAccess false, null selects no chip at all.
        if (noAccess) FilterChip(selected == null, { onSelect(null) }, S.noAccessLabel)
    }
}

/** A request's state, and the fix that came back with Open in maps and Copy. */
@Composable
fun RequestState(o: Outgoing) {
    val ctx = LocalContext.current
    Text(o.state.name + (o.info?.let { " · $it" } ?: ""), style = MaterialTheme.typography.titleSmall)
    // Nothing below the state line shows until a reply that carries a fix has arrived.
    val r = o.reply ?: return
    val fix = r.fix ?: return
    // Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. "12.50000,
    // -3.25000" rather than "12,50000, -3,25000".
    Text(String.format(Locale.US, "%.5f, %.5f", fix.lat, fix.lon) + " · " + Precision.label(r.applied) +
        (r.battery?.let { " · battery $it%" } ?: ""))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The geo URI uses the fix as both its centre and its query, with six decimals in US
        // format, because a comma decimal would break the lat,lon pair.
        Button(onClick = {
            val at = String.format(Locale.US, "%.6f,%.6f", fix.lat, fix.lon)
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$at?q=$at")))
        }, content = S.openInMapsButton)
        // Copies Engine.shareText for the fix and the applied precision, not the coordinate line
        // shown above.
        OutlinedButton(onClick = {
            ctx.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Location", Engine.shareText(fix, r.applied)))
        }, content = S.copyButton)
    }
}

/**
 * The request form's precision and note and the remove confirmation live in remembered state; the
 * policy is read from the store on each recomposition.
 */
@Composable
fun PersonScreen(nav: Nav, account: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val state by Engine.store.state.collectAsState()
    // Null once the contact leaves the store, which makes the screen show the removed text.
    val c = state.contact(account)
    var want by remember { mutableIntStateOf(Precision.EXACT) }
    var note by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    ScreenScaffold(c?.displayName ?: "", nav) {
        if (c == null) {
            S.contactRemovedText()
            return@ScreenScaffold
        }
        val primary = c.devices.firstOrNull { it.primary }
        Text("Devices: " + c.devices.joinToString { it.name + if (it.primary) " (answers)" else "" })
        Text("Ask for their location", style = MaterialTheme.typography.titleMedium)
        PrecisionChoice(want, noAccess = false) { want = it ?: Precision.EXACT }
        OutlinedTextField(note, { note = it }, label = S.noteLabel)
        // A contact with no primary device gets a disabled request button.
        Button(onClick = { primary?.let { Engine.requestLocation(account, it, want, note) } },
            enabled = primary != null, content = S.requestLocationButton)
        primary?.let { state.outgoing[it.id] }?.let { RequestState(it) }

        val pol = state.policy(account)
        // Saves first and sends second, so the store already holds the new policy when sendGrants
        // runs for this account.
        fun set(p: ContactPolicy) {
            Engine.store.update { it.copy(policies = it.policies + (account to p)) }
            Engine.sendGrants(account)
        }
        Text("What ${c.displayName} can see", style = MaterialTheme.typography.titleMedium)
        PrecisionChoice(pol.base.precision, noAccess = true) { set(pol.copy(base = pol.base.copy(precision = it))) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Answer without asking me")
            // The switch edits only base.instant; each override keeps its own instant flag.
            Switch(pol.base.instant, { set(pol.copy(base = pol.base.copy(instant = it))) })
        }
        Feature.entries.forEach { f ->
            val eff = pol.effective(f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A feature without an override is marked default and shows the effective value
                // from pol.effective.
                Text(f.title + if (f in pol.overrides) "" else " (default)")
                if (f in pol.overrides) TextButton(onClick = { set(pol.copy(overrides = pol.overrides - f)) }, content = S.resetOverrideButton)
            }
            // Choosing a chip creates or replaces the override with that precision and the
            // feature's current effective instant flag, so instant does not change. Reset removes
            // the override again.
            PrecisionChoice(eff.precision, noAccess = true) { set(pol.copy(overrides = pol.overrides + (f to Access(it, eff.instant)))) }
        }
        Text("What ${c.displayName} grants you", style = MaterialTheme.typography.titleMedium)
        val g = state.grants[account]
        // With no grants entry the text says nothing is shared; otherwise it shows one line per
        // granted feature, then whether they answer without asking.
        Text(if (g == null) "Nothing shared yet" else
            g.grants.entries.joinToString("\n") { (f, p) -> f.title + ": " + Precision.label(p) } +
                if (g.instant) "\nAnswers without asking" else "\nAsks before answering")
        // This button only opens the confirmation; the removal runs from that dialog's confirm
        // button.
        OutlinedButton(onClick = { confirm = true }, enabled = !busy.value, content = S.removeContactButton)
    }
    // Confirm closes the dialog before removeContact launches. The title uses nameOf with the
    // account rather than c, which can be null.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("Remove ${state.nameOf(account)}?") },
        text = S.removeContactText,
        confirmButton = {
            TextButton(onClick = { confirm = false; scope.launch { runBusyAction(ctx, busy, removeContact(account, nav)) } },
                content = S.removeContactButton)
        },
        dismissButton = { TextButton(onClick = { confirm = false }, content = S.cancelRemoveButton) },
    )
}
