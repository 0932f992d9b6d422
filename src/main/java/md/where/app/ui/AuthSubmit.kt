/*
 * Returns a suspend submit action for the sign-in form.
 */
package md.where.app.ui

import androidx.compose.runtime.MutableState
import md.where.app.Engine

/**
 * Field values are read when the action runs, not when it is built; only registration sends the
 * name.
 */
fun authSubmit(
    registerState: MutableState<Boolean>,
    emailState: MutableState<String>,
    pwState: MutableState<String>,
    nameState: MutableState<String>,
): suspend () -> Unit = {
    if (registerState.value) Engine.register(emailState.value, pwState.value, nameState.value)
    else Engine.login(emailState.value, pwState.value)
}
