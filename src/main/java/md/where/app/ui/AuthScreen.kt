/*
 * Shows one form that switches between signing in and creating an account. The fields live in
 * remembered state. The submit button hands them to authSubmit, which runs through runBusyAction
 * with the busy flag, and the button stays disabled while busy is true.
 */
package md.where.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import md.where.app.ui.ScreenSlots as S

/** Sign in, or sign up with a name. */
@Composable
fun AuthScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed to runBusyAction; while it is true the submit button is disabled, so a second tap
    // cannot start another submit.
    val busy = remember { mutableStateOf(false) }
    // Picks the mode: it adds the name field and switches the heading and button labels.
    val register = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.systemBarsPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (register.value) "Create your account" else "Sign in", style = MaterialTheme.typography.headlineSmall)
            if (register.value) {
                // The name field appears only when creating an account; switching back hides it
                // but keeps its text in name.
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = S.signUpNameLabel, singleLine = true)
            }
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = S.emailLabel, singleLine = true)
            OutlinedTextField(pw.value, { pw.value = it }, Modifier.fillMaxWidth(), label = S.passwordLabel,
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            Button(
                onClick = { scope.launch { runBusyAction(ctx, busy, authSubmit(register, email, pw, name)) } },
                enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
            ) { Text(if (register.value) "Create account" else "Sign in") }
            // Flipping the mode clears no field, so email and password carry over between sign in
            // and sign up.
            TextButton(onClick = { register.value = !register.value }) {
                Text(if (register.value) "I have an account" else "New here? Create an account")
            }
        }
    }
}
