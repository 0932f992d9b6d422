package md.where.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import md.where.app.Engine

// Accept the entered invite code, then refresh and report the added contact
fun addContactAccept(ctx: Context, onDone: () -> Unit, codeState: MutableState<String>): suspend () -> Unit = {
    val c = Engine.api.accept(codeState.value)
    Engine.sync()
    toast(ctx, "${c.displayName} added")
    onDone()
}
