/*
 * Runs a suspending UI action while a busy flag is raised, logging and toasting any Exception
 * instead of rethrowing it.
 */
package md.where.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import md.where.app.Dbg

suspend fun runBusyAction(ctx: Context, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    try {
        busy.value = true
        try {
            block()
        } catch (e: Exception) {
            Dbg.log("ui action failed: " + e.javaClass.simpleName + ": " + e.message)
            // Falls back to a generic message when the exception carries none.
            toast(ctx, e.message ?: "Something went wrong")
        }
    } finally {
        // Cleared in finally, so the flag resets whether the block succeeds, fails, or throws
        // something not caught above.
        busy.value = false
    }
}
