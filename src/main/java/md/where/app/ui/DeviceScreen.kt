/*
 * Shows one of the account's devices, looked up by id in the live store state. Its buttons locate
 * the device at exact precision, ring it, stop the ringing, make it the answering device and sign
 * it out. The screen recomposes from Engine.store.state, so it switches to the removed text as
 * soon as the device leaves the list.
 */
package md.where.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import md.where.app.Engine
import md.where.shared.Precision
import md.where.app.ui.ScreenSlots as S

/** One of this account's other devices. */
@Composable
fun DeviceScreen(nav: Nav, id: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val state by Engine.store.state.collectAsState()
    val me = state.me
    val d = me?.devices?.find { it.id == id }
    ScreenScaffold(d?.name ?: "", nav) {
        // This also covers having no account loaded (me is null); returning early keeps the top
        // bar, with an empty title.
        if (me == null || d == null) {
            S.deviceRemovedText()
            return@ScreenScaffold
        }
        Text(if (d.primary) "This device answers people's requests." else "Another device answers people's requests.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { Engine.requestLocation(me.accountId, d, Precision.EXACT, null) }, content = S.locateDeviceButton)
            OutlinedButton(onClick = { Engine.ring(d, true) }, content = S.ringButton)
            OutlinedButton(onClick = { Engine.ring(d, false) }, content = S.stopRingButton)
        }
        // The request state appears only once an outgoing request keyed by this device's id
        // exists.
        state.outgoing[d.id]?.let { RequestState(it) }
        // A device that already answers gets no make-primary button. Both busy actions share one
        // flag, so while either runs, both buttons are disabled.
        if (!d.primary) Button(onClick = { scope.launch { runBusyAction(ctx, busy, setPrimaryDevice(d)) } },
            enabled = !busy.value, content = S.makeDevicePrimaryButton)
        OutlinedButton(onClick = { scope.launch { runBusyAction(ctx, busy, removeDevice(d, nav)) } },
            enabled = !busy.value, content = S.signDeviceOutButton)
    }
}
