/*
 * Tests two devices on one account: this app and a second login, Tab, that sends and receives
 * messages directly. They cover locating, ringing, making a device primary and signing it out from
 * the app, ringing this device from Tab, and the settings screen's rename, make-primary and debug
 * log. The server's view of the account is read through Tab's api.
 */
package md.where.app

import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import md.where.shared.Fix
import md.where.shared.LocateReply
import md.where.shared.LocateRequest
import md.where.shared.ReplyStatus
import md.where.shared.Ring
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class DevicesTest : AppTest() {
    private lateinit var tab: Peer
    private fun signUpWithTablet() {
        // Tab logs into the account just created; the sync makes the app aware of both devices.
        tab = Peer("Tab", signUp(), login = true)
        runBlocking { Engine.sync() }
    }
    /**
     * This device as the server lists it, used as the address for Tab's messages.
     */
    private fun mine() = runBlocking { tab.api.me() }.devices.first { it.id == Engine.myDevice }
    /**
     * Throws unless exactly one device is primary.
     */
    private fun primary() = Engine.store.now.me!!.devices.single { it.primary }.id

    @Test
    fun otherDeviceIsLocatedRungMadePrimaryAndSignedOut() {
        signUpWithTablet()
        launch()
        click("Tab's phone")
        click("Locate")
        val req = tab.receive<LocateRequest>()
        // The request from the Locate button carries want 0.
        assertEquals(0, req.want)
        tab.send(mine(), LocateReply(req.reqId, ReplyStatus.OK, Fix(1.0, 2.0, 5f, "gps", 1), 0, 50))
        // Pulling fetches Tab's reply so the screen can show DONE.
        runBlocking { Engine.pull() }
        shows("DONE")
        click("Ring"); assertTrue(tab.receive<Ring>().start)
        click("Stop"); assertFalse(tab.receive<Ring>().start)
        click("Make this the device that answers people")
        waitFor("primary") { primary() == tab.device }
        click("Sign this device out")
        shows("People")
        assertTrue(Engine.store.now.me!!.devices.none { it.id == tab.device })
        // The signed-out device's next call fails with 401.
        assertEquals(401, runCatching { runBlocking { tab.api.me() } }.exceptionOrNull().let { (it as ApiFailure).code })
    }

    @Test
    fun ringFromOwnDeviceRingsUntilStop() {
        signUpWithTablet()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        // No media info is registered yet, so the sound cannot load; the pull may throw and is
        // ignored.
        tab.send(mine(), Ring(true)); runCatching { runBlocking { Engine.pull() } }
        assertEquals("a sound that can't load gives the volume back", 2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // Registering media info lets the second ring play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo())
        tab.send(mine(), Ring(true)); runBlocking { Engine.pull() }
        val n = notified("Ringing: requested by Tab's phone")
        // Ringing raises the alarm stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // The notification's first action stops the ring; idling the main looper lets it run.
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The volume set before ringing is restored.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun settingsRenameMakePrimaryAndSendDebugLog() {
        signUpWithTablet()
        // Tab becomes primary first, because the settings screen shows the make-primary button
        // only when this device is not primary.
        runBlocking { tab.api.setPrimary(tab.device); Engine.sync() }
        launch()
        shows("People")
        compose.onNodeWithContentDescription("Settings").performClick()
        // The name field is the only node that accepts text input on this screen.
        compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput("Annie") }
        click("Save name")
        waitFor("renamed") { Engine.store.now.session?.displayName == "Annie" }
        assertEquals("Annie", runBlocking { tab.api.me() }.displayName)
        click("Make this the device that answers people")
        waitFor("primary") { primary() == Engine.myDevice }
        click("Send debug log")
        waitFor("report") { ShadowToast.getTextOfLatestToast() == "Sent, thanks" }
        assertTrue(server.reports.last().startsWith("v0.1.2 "))
        // The report carries connected=false because no link was started in this test.
        assertTrue(server.reports.last().contains("connected=false\n"))
    }
}
