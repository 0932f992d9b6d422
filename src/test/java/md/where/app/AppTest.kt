/*
 * Base for the app's UI tests: it runs the real activity under Robolectric against one
 * StandInServer per test class, whose URL goes into the where.server property. Helpers poll until
 * the UI or store reaches a condition, find and click nodes by text, and read started activities,
 * services and notifications from Robolectric's shadows. signUp and befriend set up accounts and
 * contacts through Engine directly, so tests can skip the screens they are not about.
 */
package md.where.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import md.where.app.ui.MainActivity
import md.where.stub.StandInServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app under Robolectric, against the stand-in server, with helpers to drive it as a user. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Shared by every test in the class, and closed after the last one.
         */
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun startServer() {
            server = StandInServer()
            System.setProperty("where.server", server.start())
        }
        @AfterClass @JvmStatic fun stopServer() = server.close()
        /**
         * Eight characters of a random UUID keep emails from clashing between tests on the same
         * server.
         */
        fun email() = "u${UUID.randomUUID().toString().take(8)}@example.com"
    }

    /**
     * Empty because activities are launched through ActivityScenario, not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Every launched scenario is closed after each test.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { launched += it }
    /** As Android does at process start: the manifest's start-up provider initialises WorkManager. */
    @Before fun startProviders() { Robolectric.setupContentProvider(InitializationProvider::class.java) }
    @After fun closeActivities() = launched.forEach { it.close() }

    /**
     * Polls cond, treating an exception as false, letting Compose settle and sleeping 20 ms
     * between tries; on timeout it fails with Dbg.dump in the message.
     */
    fun waitFor(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!runCatching(cond).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + Dbg.dump() }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    fun nodes(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring)
    /**
     * Matches substrings by default, while click requires the exact text.
     */
    fun shows(text: String, substring: Boolean = true) = waitFor(text) { nodes(text, substring).fetchSemanticsNodes().isNotEmpty() }
    fun click(text: String, index: Int = 0) {
        shows(text, false)
        // Scrolling fails on nodes outside a scroll container and is ignored; the click goes
        // through the semantics action.
        nodes(text)[index].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Each call consumes queued started activities up to and including the match.
     */
    fun started(action: String): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
    /**
     * Drains the queue, so each call sees only services started since the previous call.
     */
    fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
    fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)
    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    fun notified(title: String): Notification {
        // Waits for the title, then returns the first notification with it.
        waitFor("notification $title") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        return notifications().first { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    /** Signs up through the app's engine and waits for the first sync. */
    fun signUp(name: String = "Ann", mail: String = email()): String {
        // Granted first so notifications from the first sync can be posted.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { Engine.register(mail, "password1", name) }
        waitFor("first sync") { Engine.store.now.me != null }
        return mail
    }

    /** The peer invites this app's user, the app accepts as acceptCode does, and both see each other. */
    fun befriend(peer: Peer) {
        val code = runBlocking { peer.api.invite().code }
        // The sync makes the new contact visible in the app's store before the peer learns it.
        runBlocking { Engine.api.accept(code); Engine.sync() }
        peer.learnContacts()
    }
}
