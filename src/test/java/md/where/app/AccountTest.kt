/*
 * Drives the sign-up, sign-in and sign-out screens as a user would against the test server and
 * checks Engine's stored state and keys afterwards. The submit helper fills the auth form,
 * switching to registration first when asked. Later tests cover server error messages shown as
 * toasts, settings kept across sign-in, and sign-out both from Settings and when the device is
 * removed from another one.
 */
package md.where.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * Waits for the field to appear, then types into the first node with that text.
     */
    private fun type(label: String, text: String) { shows(label); nodes(label)[0].performTextInput(text) }
    /**
     * The default password meets the form's 8-character minimum.
     */
    private fun submit(register: Boolean, mail: String, password: String = "password1") {
        if (register) { click("New here? Create an account"); type("Your name (shown to contacts)", "Ann") }
        type("Email", mail)
        type("Password (8+ characters)", password)
        // Index 1 picks the second node labelled "Sign in", the submit button.
        if (register) click("Create account") else click("Sign in", 1)
    }

    @Test
    fun signUpFromAuthScreenShowsHome() {
        launch()
        submit(register = true, email())
        shows("People")
        assertEquals("Ann", Engine.store.now.session?.displayName)
        assertTrue(LinkService::class.java.name in startedServices())
        waitFor("pins") { Engine.store.now.pins.containsKey(Engine.myDevice) }
        // Calling init again must leave the session and keys in place.
        Engine.init(app)
        assertEquals("Ann", Engine.store.now.session?.displayName)
        assertTrue(Engine.keys.get() != null)
    }

    @Test
    fun takenEmailStaysOnAuthScreenWithTheServersMessage() {
        val bob = Peer("Bob")
        launch()
        submit(register = true, bob.email)
        // The server's own error text reaches the user as a toast, and no session is created.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "An account with this email already exists." }
        assertNull(Engine.store.now.session)
    }

    @Test
    fun signInKeepsSettingsAndAWrongPasswordIsRefused() {
        val bob = Peer("Bob")
        // A setting stored before sign-in must survive it.
        Engine.store.update { it.copy(settings = Settings(askTimeoutMin = 9)) }
        // use closes this activity before the second launch.
        launch().use {
            submit(register = false, bob.email, "wrong-one")
            waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Wrong email or password." }
            shows("New here? Create an account")
        }
        launch()
        submit(register = false, bob.email)
        shows("People")
        assertEquals(9, Engine.store.now.settings.askTimeoutMin)
        assertEquals(bob.auth.accountId, Engine.myAccount)
    }

    @Test
    fun signOutFromSettingsWipesKeysAndState() {
        val tab = Peer("Tab", signUp(), login = true)
        launch()
        shows("People")
        compose.onNodeWithContentDescription("Settings").performClick()
        click("Sign out")
        shows("Sign out?")
        // The second "Sign out" node is the dialog's confirm button.
        click("Sign out", 1)
        shows("New here? Create an account")
        assertNull(Engine.keys.get())
        assertEquals(AppState(), Engine.store.now)
        // The other login sees one device left, so sign-out also removed this device on the
        // server.
        assertEquals(1, runBlocking { tab.api.me() }.devices.size)
    }

    @Test
    fun deviceRemovedElsewhereSignsOut() {
        val tab = Peer("Tab", signUp(), login = true)
        launch()
        shows("People")
        runBlocking { tab.api.removeDevice(Engine.myDevice!!) }
        // The sync is expected to fail once the device is gone; only the resulting sign-out is
        // checked.
        runCatching { runBlocking { Engine.sync() } }
        shows("New here? Create an account")
        assertNull(Engine.keys.get())
    }
}
