/*
 * Exercises the app's background paths: LinkService's connection lifecycle, the "watchdog"
 * periodic work, saving and posting crashes, and update install checks. Progress is measured
 * through Dbg.dump lines, the store's log and the server's queues. Sleeps check that nothing more
 * happens once a link is meant to stay down.
 */
package md.where.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import md.where.shared.Alert
import md.where.shared.AlertKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BackgroundTest : AppTest() {
    /**
     * True once an SOS from Bob has been handled and logged.
     */
    private fun alerted() = Engine.store.now.log.any { it.detail == "SOS from Bob" }

    @Test
    fun linkServiceHandlesFramesAndReconnects() {
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        // Started by hand so the test holds the controller and can destroy the service later.
        val controller = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertEquals("Where is connecting…", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        waitFor("link") { LinkService.isConnected }
        assertEquals("1 person can request your location", notified("Where is active").extras.getString("android.text"))
        bob.send(bob.appDevice(), Alert(AlertKind.SOS))
        // The server's pending queue for this device must be empty, so the frame was acknowledged
        // and not only shown.
        waitFor("message frame handled and acked") { alerted() && server.pendingFor(Engine.myDevice!!).isEmpty() }
        runBlocking { bob.api.rename("Robert") }
        waitFor("sync frame") { Engine.store.now.contact(bob.auth.accountId)?.displayName == "Robert" }
        // A malformed frame is fed in; the counts below show the link is not dropped by it.
        Engine.onWsText("{not a frame")
        val count = { what: String -> Dbg.dump().lines().count { what in it } }
        val lost = count("ws lost")
        // Replacing a live link must not log a lost connection, checked after the half-second
        // wait.
        service.connect()
        waitFor("replaced link") { count("ws connected") == 2 }
        Thread.sleep(500)
        assertEquals(lost, count("ws lost"))
        // One drop gives exactly one "ws lost" and one reconnect.
        server.dropLinks()
        waitFor("reconnect after the backoff") { count("ws lost") == lost + 1 && count("ws connected") == 3 && LinkService.isConnected }
        controller.destroy()
        // With the service destroyed, no reconnect may happen in the next 2.5 seconds.
        Thread.sleep(2_500)
        assertEquals("a stopped service stays down", listOf(lost + 1, 3), listOf(count("ws lost"), count("ws connected")))
        val again = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1)
        waitFor("link again") { count("ws connected") == 4 }
        // Another login on the same account removes this device, so the server closes the link
        // with 4401.
        runBlocking { Peer("Tab", Engine.store.now.session!!.email, login = true).api.removeDevice(Engine.myDevice!!) }
        waitFor("4401") { "ws unauthorized" in Dbg.dump() }
        Thread.sleep(2_500)
        // After an unauthorized close the service does not reconnect, and the active notification
        // is gone.
        assertEquals(4, count("ws connected"))
        assertFalse(LinkService.isConnected)
        assertTrue(notifications().none { it.extras.getString("android.title") == "Where is active" })
        runBlocking { Engine.logout() }
        // Logout stops LinkService.
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        again.destroy()
    }

    @Test
    fun watchdogStartsTheLinkAndPulls() {
        // A synchronous executor makes the work run on enqueue, so the first run pulls right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        signUp()
        val bob = Peer("Bob").also { befriend(it) }
        bob.send(bob.appDevice(), Alert(AlertKind.SOS))
        // Clears earlier service starts, so the later check sees only the one made by the work.
        startedServices()
        (app as WhereApp).onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("watchdog").get().single()
        waitFor("first run pulled") { alerted() }
        assertTrue(LinkService::class.java.name in startedServices())
        bob.send(bob.appDevice(), Alert(AlertKind.CHECKIN_MISSED))
        // Triggers the next periodic run of the same work.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        waitFor("next period pulled") { Engine.store.now.log.any { it.detail == "CHECKIN_MISSED from Bob" } }
    }

    @Test
    fun crashIsSavedAndPostedOnTheNextSignedInLaunch() {
        signUp()
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Records what the app's handler passes on to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val boom = IllegalStateException("boom")
        try {
            (app as WhereApp).onCreate()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        } finally { Thread.setDefaultUncaughtExceptionHandler(prev) }
        assertSame(boom, handedOn)
        val crash = File(app.filesDir, "crash.txt")
        assertTrue(crash.readText().startsWith("v0.1.2 "))
        val base = System.getProperty("where.server")
        // With the server unreachable the saved crash stays on disk.
        System.setProperty("where.server", "http://127.0.0.1:9")
        (app as WhereApp).onCreate()
        Thread.sleep(1_000)
        assertTrue(crash.exists())
        System.setProperty("where.server", base)
        (app as WhereApp).onCreate()
        // Once the server is back, posting the report deletes the file.
        waitFor("posted") { !crash.exists() }
        assertTrue(server.reports.last().startsWith("CRASH\nv0.1.2 "))
        assertTrue("boom" in server.reports.last())
    }

    @Test
    fun updateIsCheckedAndInstalledOnlyWhenTheDigestMatches() {
        signUp()
        Updater.available.value = null
        launch()
        shows("People")
        compose.onNodeWithContentDescription("Settings").performClick()
        val apk = "new build".toByteArray()
        // The server offers version 1, which does not count as an update.
        server.publish(1, apk)
        click("Check for updates")
        waitFor("latest") { ShadowToast.getTextOfLatestToast() == "You're on the latest version" }
        // A digest that does not match the download must refuse installation and create no
        // installer session.
        server.publish(2, apk, sha256 = "00")
        click("Check for updates")
        click("Install update")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "The download is damaged, nothing was installed." }
        val installer = app.packageManager.packageInstaller
        assertTrue(installer.allSessions.isEmpty())
        server.publish(2, apk)
        click("Check for updates")
        waitFor("checked") { Updater.available.value?.sha256 != "00" }
        click("Install update")
        // The button being enabled again shows the install action has finished.
        waitFor("installed") { installer.allSessions.isNotEmpty() && runCatching { nodes("Install update")[0].assertIsEnabled() }.isSuccess }
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId) // throws unless committed
    }
}
