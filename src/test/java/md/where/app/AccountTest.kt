package md.where.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import md.where.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    private fun type(label: String, text: String) {
        shows(label); compose.onAllNodesWithText(label)[0].performTextInput(text)
    }

    @Test
    fun signUpFromAuthScreenShowsHome() {
        launch()
        click("New here? Create an account")
        type("Your name (shown to contacts)", "Ann")
        type("Email", email())
        type("Password (8+ characters)", "password1")
        click("Create account")
        shows("People")
        assertEquals("Ann", Engine.store.now.session?.displayName)
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        waitFor("pins") { Engine.store.now.pins.containsKey(Engine.myDevice) }
    }
}
