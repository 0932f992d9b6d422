/*
 * Drives MainActivity end to end through its Compose tree, using helpers such as signUp, befriend,
 * launch, shows and click. Each test sets up the account and peers first, then launches the
 * activity and checks what the screen shows and what reaches the server or the other peer. Deep
 * links and the "account" extra decide which screen opens first. The add and remove flows are
 * checked on both sides' contact lists. The ask card is checked for which reply status and
 * precision each button sends back to the asker.
 */
package md.where.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.runBlocking
import md.where.app.ui.MainActivity
import md.where.shared.Alert
import md.where.shared.AlertKind
import md.where.shared.LocateReply
import md.where.shared.LocateRequest
import md.where.shared.ReplyStatus
import md.where.stub.ShadowLocationServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    /**
     * setClass makes the intent explicit, so Android delivers it to MainActivity whatever its
     * host. This lets a link on a foreign host such as other.example still reach the activity,
     * where the activity itself must ignore it.
     */
    private fun open(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java)
    /**
     * onNode expects exactly one node that accepts text. Clearing first makes a second typed code
     * replace the first rather than append to it.
     */
    private fun typeCode(c: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(c) }

    @Test
    fun homeShowsPeopleAndDevicesAndAllowRegrants() {
        // The address is reused so that Tab logs into the same account and lists under "Your other
        // devices" rather than as a person.
        val mail = signUp()
        befriend(Peer("Bob"))
        Peer("Tab", mail, login = true)
        // Syncing before launch makes Tab's device known to the store when the home screen first
        // draws.
        runBlocking { Engine.sync() }
        val scenario = launch()
        shows("Bob"); shows("Your other devices"); shows("Tab's phone")
        click("Allow")
        startedServices()
        // Robolectric records a permission request but shows no dialog. The test therefore answers
        // it by granting every permission asked for, and expects fine location among them.
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in req.requestedPermissions)
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        compose.waitForIdle()
        // Only after the grant is LinkService expected among the started services.
        assertTrue(LinkService::class.java.name in startedServices())
    }

    @Test
    fun addPersonSharesInviteAndAddsByCode() {
        signUp()
        val bob = Peer("Bob")
        launch()
        shows("People")
        compose.onAllNodes(hasClickAction()).onLast().performClick() // Add person: the FAB's label has no semantics
        shows("Add a person")
        click("Share invite link")
        var sheet: Intent? = null
        // Sharing goes through a chooser, so the test polls until an ACTION_CHOOSER intent has
        // been started.
        waitFor("share sheet") { sheet = started(Intent.ACTION_CHOOSER); sheet != null }
        // The actual share intent sits inside the chooser as EXTRA_INTENT; its text is the invite
        // message.
        val text = sheet!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, Regex("https://app.example/i/(\\w+)\n\\(code \\1\\)").containsMatchIn(text))
        typeCode("NOPE1234"); click("Add")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "This invite code is not valid." }
        // Bob's fresh invite code is a valid one, so this second Add must succeed and name him in
        // the toast.
        typeCode(runBlocking { bob.api.invite().code }); click("Add")
        waitFor("added") { ShadowToast.getTextOfLatestToast() == "Bob added" }
        shows("Bob")
    }

    @Test
    fun inviteLinkAcceptedOpensThePerson() {
        signUp()
        val bob = Peer("Bob")
        launch(open("where://invite/" + runBlocking { bob.api.invite().code }))
        shows("Add contact?")
        click("Accept")
        shows("Request location")
        // single() also asserts that accepting created exactly one contact.
        assertEquals("Bob", Engine.store.now.contacts.single().displayName)
    }

    @Test
    fun linksAndAccountExtrasChooseWhatOpens() {
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        // A link on the invite host opens the confirmation. Cancel dismisses it so the next launch
        // starts clean.
        launch(open("https://app.example/i/ABC")).use { shows("Add contact?"); click("Cancel") }
        launch(open("https://other.example/i/ABC")).use {
            shows("People"); assertTrue(nodes("Add contact?").fetchSemanticsNodes().isEmpty())
        }
        // The user's own account id as the extra must not open a person screen.
        launch(Intent(app, MainActivity::class.java).putExtra("account", Engine.myAccount)).use {
            shows("People"); assertTrue(nodes("Request location").fetchSemanticsNodes().isEmpty())
        }
        launch(Intent(app, MainActivity::class.java).putExtra("account", bob.auth.accountId)).use {
            shows("Request location")
            // Back from a person screen opened by the extra must land on People, not close the
            // activity.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            shows("People")
        }
    }

    @Test
    fun removingAContactEndsItForBothAndPops() {
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        launch().use {
            click("Bob")
            click("Remove")
            shows("Remove Bob?")
            // The index picks the dialog's confirming Remove over the person screen's Remove
            // button, which matches the same text first.
            click("Remove", 1)
            shows("No one yet. Add a person you trust.")
        }
        assertTrue(Engine.store.now.contacts.isEmpty())
        // The removal must reach the server too, so Bob's own contact list is empty.
        assertTrue(runBlocking { bob.api.contacts() }.isEmpty())
        // Opening the removed account afterwards must show a notice instead of the person screen.
        launch(Intent(app, MainActivity::class.java).putExtra("account", bob.auth.accountId))
        shows("This contact was removed.")
    }

    @Test
    fun activityLogListsNewestFirst() {
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        bob.send(bob.appDevice(), Alert(AlertKind.SOS))
        // pull fetches and handles Bob's sealed SOS before launch, so the log already holds it.
        runBlocking { Engine.pull() }
        launch()
        shows("People")
        compose.onNodeWithContentDescription("Activity").performClick()
        shows("SOS from Bob")
        // Measured in the unmerged tree so each text keeps its own bounds; a smaller top means
        // higher on screen.
        val top = { t: String -> nodes(t, true).fetchSemanticsNodes()[0].boundsInRoot.top }
        // The SOS came after befriend logged the added contact, so newest first puts it above.
        assertTrue(top("SOS from Bob") < top("Bob was added as a contact"))
    }

    @Test
    fun askCardOffersSendAllowedOnlyWithAFallbackAndFitsTheScreen() {
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        // A fixed position so that Share and Send allowed have a fix to send.
        ShadowLocationServices.location = Location("fused").apply { latitude = 47.0; longitude = 28.8 }
        // Sets Bob's base allowance to 1000 m with the given instant flag, then sends a request
        // for want metres. A first reply of PENDING shows the user is being asked rather than
        // answered automatically.
        fun ask(want: Int, instant: Boolean) {
            Engine.store.update { it.copy(policies = it.policies + (bob.auth.accountId to it.policy(bob.auth.accountId).copy(base = Access(1000, instant)))) }
            // nanoTime keeps request ids distinct across asks.
            bob.send(bob.appDevice(), LocateRequest("q${System.nanoTime()}", want))
            runBlocking { Engine.pull() }
            assertEquals(ReplyStatus.PENDING, bob.receive<LocateReply>().status)
        }
        launch()
        // not instant: no fallback, so Share and Decline only
        ask(2000, false)
        shows("Decline")
        assertTrue(nodes("Send allowed").fetchSemanticsNodes().isEmpty())
        click("Decline")
        assertEquals(ReplyStatus.DENIED, bob.receive<LocateReply>().status)
        ask(2000, false)
        click("Share")
        // Share sends the precision Bob asked for, 2000 m, not the 1000 m allowance.
        assertEquals(2000, bob.receive<LocateReply>().applied)
        // instant, exact wanted: the allowance is the fallback; all three labels show whole, on one line
        ask(0, true)
        for (b in listOf("Share", "Send allowed", "Decline")) {
            shows(b)
            val n = compose.onAllNodesWithText(b, useUnmergedTree = true).fetchSemanticsNodes()[0]
            // GetTextLayoutResult fills the list with the label's layout; a lineCount of 1 means
            // the label did not wrap.
            val text = mutableListOf<TextLayoutResult>().also { n.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
            assertEquals(b, 1, text.lineCount)
            // The node's measured width equals its bounds in the root within 1 px, so the screen
            // edge does not clip the label.
            assertEquals(b, n.size.width.toFloat(), n.boundsInRoot.width, 1f)
        }
        click("Send allowed")
        // Send allowed answers with the policy's 1000 m even though 0, exact, was wanted.
        assertEquals(1000, bob.receive<LocateReply>().applied)
    }
}
