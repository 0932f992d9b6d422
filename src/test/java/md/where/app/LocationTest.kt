/*
 * Checks location requests in both directions between Ann, who signs up before each test, and her
 * contact Bob. Ann's engine answers Bob's LocateRequest according to the stored policy, and her
 * own requests advance the outgoing state as Bob's replies arrive. Bob's payloads are sealed to
 * Ann's app device and fetched at once by Engine.pull, so each deliver is complete when it
 * returns. Ann's answers are read with Bob's receive. The position comes from
 * ShadowLocationServices, set to a fixed spot, and later tests cover alerts, sharing policies and
 * key pinning.
 */
package md.where.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import md.where.app.ReqState.DENIED
import md.where.app.ReqState.DONE
import md.where.app.ReqState.FAILED
import md.where.app.ReqState.NO_FIX
import md.where.app.ReqState.NO_RESPONSE
import md.where.app.ReqState.PENDING
import md.where.app.ReqState.SENT
import md.where.shared.Alert
import md.where.shared.AlertKind
import md.where.shared.Feature
import md.where.shared.Fix
import md.where.shared.GrantInfo
import md.where.shared.InMsg
import md.where.shared.LocateReply
import md.where.shared.LocateRequest
import md.where.shared.ReplyStatus
import md.where.stub.ShadowLocationServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocationTest : AppTest() {
    private lateinit var bob: Peer
    /**
     * The true position; replies are compared against it to check coarsening and exactness.
     */
    private val here = Location("fused").apply { latitude = 47.0105; longitude = 28.8638; accuracy = 12f; time = 1 }

    /**
     * Runs before every test. POST_NOTIFICATIONS is granted because Android 13 and later post no
     * notifications without it.
     */
    @Before
    fun friends() {
        signUp("Ann")
        bob = Peer("Bob").also { befriend(it) }
        grant(Manifest.permission.POST_NOTIFICATIONS)
        ShadowLocationServices.location = here
    }

    /**
     * Bob's device as Ann's store lists it; the !! fails if Bob is not her contact.
     */
    private fun bobsDevice() = Engine.store.now.contact(bob.auth.accountId)!!.devices.first { it.id == bob.device }
    private fun deliver(p: md.where.shared.Payload) { bob.send(bob.appDevice(), p); runBlocking { Engine.pull() } }
    /**
     * Each ask gets a unique id, and the reply read back must carry that id, so a stale reply
     * cannot pass.
     */
    private fun ask(want: Int): LocateReply {
        val id = "q${System.nanoTime()}"
        deliver(LocateRequest(id, want))
        return bob.receive<LocateReply>().also { assertEquals(id, it.reqId) }
    }
    /**
     * Great-circle distance in metres between the true position and the sent fix.
     */
    private fun meters(f: Fix) = FloatArray(1).also { Location.distanceBetween(here.latitude, here.longitude, f.lat, f.lon, it) }[0]

    @Test
    fun requestFromPersonScreenShowsTheAnswer() {
        launch()
        click("Bob")
        // Picks 5000 m for the request, which the assertion on want confirms.
        click("~5 km")
        nodes("Note (optional), e.g. \"can't reach you\"")[0].performTextInput("where are you?")
        click("Request location")
        val req = bob.receive<LocateRequest>()
        assertEquals(5000, req.want); assertEquals("where are you?", req.note)
        shows("SENT")
        val fix = Fix(47.01, 28.86, 5000f, "gps", 1)
        // A reply coarsened to 5000 m with battery 80 must show as "~5 km · battery 80%".
        deliver(LocateReply(req.reqId, ReplyStatus.OK, fix, 5000, 80))
        shows("DONE"); shows("~5 km · battery 80%")
        notified("Location: Bob")
        click("Open in maps")
        assertEquals("geo", started(Intent.ACTION_VIEW)!!.data!!.scheme)
        click("Copy")
        // Copy puts exactly Engine.shareText of the fix and precision on the clipboard.
        assertEquals(Engine.shareText(fix, 5000),
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun repliesMoveTheRequestStateAndStaleOnesAreIgnored() {
        val dev = bobsDevice()
        fun request(): String { Engine.requestLocation(bob.auth.accountId, dev, 1000, null); return bob.receive<LocateRequest>().reqId }
        // Returns the outgoing entry for Bob's device after the reply is handled.
        fun reply(r: LocateReply): Outgoing { deliver(r); return Engine.store.now.outgoing[dev.id]!! }
        var id = request()
        assertEquals(PENDING, reply(LocateReply(id, ReplyStatus.PENDING)).state)
        // A denial keeps the reply's info text on the entry.
        assertEquals("no", reply(LocateReply(id, ReplyStatus.DENIED, info = "no")).info)
        id = request()
        assertEquals(NO_FIX, reply(LocateReply(id, ReplyStatus.NO_FIX, battery = 5)).state)
        id = request()
        // A reply whose id matches no current request leaves the entry at SENT.
        assertEquals(SENT, reply(LocateReply("older", ReplyStatus.OK)).state)
        // LOCKED is shown to the requester as DENIED.
        assertEquals(DENIED, reply(LocateReply(id, ReplyStatus.LOCKED)).state)
        id = request()
        Engine.watch(dev.id, id, 10)
        // Without any reply, the watch moves the entry to NO_RESPONSE.
        waitFor("no response") { Engine.store.now.outgoing[dev.id]!!.state == NO_RESPONSE }
        // Bob drops Ann, so the server refuses the next send and the entry must end at FAILED.
        runBlocking { bob.api.removeContact(Engine.myAccount!!) }
        Engine.requestLocation(bob.auth.accountId, dev, 1000, null)
        waitFor("refused send") { Engine.store.now.outgoing[dev.id]!!.state == FAILED }
    }

    @Test
    fun instantRequestIsAnsweredCoarsenedByThePolicy() {
        val coarse = ask(5000)
        assertEquals(ReplyStatus.OK, coarse.status); assertEquals(5000, coarse.applied)
        // The coarsened fix must lie within 5000 m of the true position.
        assertTrue(meters(coarse.fix!!) <= 5000)
        // A second ask gets the same latitude, so snapping is stable for the same place and
        // precision.
        assertEquals(coarse.fix!!.lat, ask(5000).fix!!.lat, 0.0)
        // Asking for 250 m yields 1000 m: the finer request cannot beat the allowance set by
        // befriend.
        assertEquals(1000, ask(250).applied)
        notified("Bob checked your location")
    }

    @Test
    fun responderAsksDeniesAndFallsBackByPolicy() {
        fun policy(p: Int?, instant: Boolean) = Engine.store.update {
            it.copy(policies = it.policies + (bob.auth.accountId to it.policy(bob.auth.accountId).copy(base = Access(p, instant))))
        }
        // exact wanted: an ask whose notification's Share sends the exact fix
        assertEquals(ReplyStatus.PENDING, ask(0).status)
        // Firing the notification's first action, Share, is the user's yes. Idling the main looper
        // lets the resulting work run before Bob reads.
        notified("Bob asks for your exact location").actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val exact = bob.receive<LocateReply>()
        // Applied 0 means exact, so the latitude must equal the true one with no tolerance.
        assertEquals(0, exact.applied); assertEquals(here.latitude, exact.fix!!.lat, 0.0)
        // the ask times out: the allowance is sent
        val late = ask(0).reqId
        // Resolving the pending ask as a timeout sends the 1000 m allowance instead of the exact
        // fix.
        Responder.resolve(late, Responder.Decision.TIMEOUT)
        assertEquals(1000, bob.receive<LocateReply>().applied)
        notified("No answer: sent ~1 km to Bob")
        // no access
        policy(null, true)
        // A null precision means no access, so the request is refused.
        assertEquals(ReplyStatus.DENIED, ask(5000).status)
        notified("Bob tried to check your location")
        // no fix: the battery still goes
        policy(1000, true)
        // No fix, yet the reply is NO_FIX and still carries the battery level set on the shadow,
        // 42.
        ShadowLocationServices.location = null
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        val none = ask(5000)
        assertEquals(ReplyStatus.NO_FIX, none.status); assertEquals(42, none.battery)
    }

    @Test
    fun ownOtherDeviceIsAnsweredExactlyAndQuietly() {
        // Logs into Ann's own account, so Tab counts as her other device rather than a contact.
        val tab = Peer("Tab", Engine.store.now.session!!.email, login = true)
        runBlocking { Engine.sync() }
        val mine = runBlocking { tab.api.me() }.devices.first { it.id == Engine.myDevice }
        tab.send(mine, LocateRequest("own", 5000)); runBlocking { Engine.pull() }
        val r = tab.receive<LocateReply>()
        // Her own device gets the exact fix (applied 0) although it asked for 5000 m.
        assertEquals(0, r.applied); assertEquals(here.longitude, r.fix!!.lon, 0.0)
        // Requests from her own devices are notified on the quiet access channel.
        assertEquals("access_quiet", notified("Your Tab's phone checked your location").channelId)
    }

    @Test
    fun sharingPolicyIsStoredAndPushedAndTheirGrantShows() {
        launch()
        click("Bob")
        click("No access")
        // No access stores a null base precision. Bob then gets a GrantInfo without a REQUEST
        // grant; the predicate skips any earlier GrantInfo.
        waitFor("stored") { Engine.store.now.policy(bob.auth.accountId).base.precision == null }
        bob.receive<GrantInfo> { it.grants[Feature.REQUEST] == null }
        // The third "~500 m" on the screen sets an override for REQUEST only; Reset clears all
        // overrides.
        click("~500 m", 2)
        waitFor("override") { Feature.REQUEST in Engine.store.now.policy(bob.auth.accountId).overrides }
        click("Reset")
        waitFor("reset") { Engine.store.now.policy(bob.auth.accountId).overrides.isEmpty() }
        // Bob's own grant to Ann, 2000 m and not instant, must show on his screen.
        deliver(GrantInfo(mapOf(Feature.REQUEST to 2000), instant = false))
        shows("Location requests: ~2 km"); shows("Asks before answering")
    }

    @Test
    fun alertIsLoggedAndNotified() {
        deliver(Alert(AlertKind.SOS, message = "Help"))
        notified("SOS: Bob")
        assertEquals("SOS from Bob", Engine.store.now.log.last().detail)
    }

    @Test
    fun keysArePinnedAndWhatFailsThePinIsDropped() {
        Peer("Bob tablet", bob.email, login = true).let { tab ->
            runBlocking { Engine.sync() }
            assertTrue(tab.device in Engine.store.now.pins)
            // Syncing pins the new device's keys and logs the addition.
            assertEquals("Bob added a device: Bob tablet's phone", Engine.store.now.log.last().detail)
        }
        val logged = { Engine.store.now.log.count { it.kind == "alert" } }
        val msg = InMsg("m1", bob.device, bob.blob(bob.appDevice(), Alert(AlertKind.SOS)), 0)
        // The same message three times, and once more under a new server id, must log one alert.
        // Each seal carries its own msgId, so the copy with id m2 is still recognised as a
        // duplicate.
        runBlocking { Engine.handle(msg); Engine.handle(msg); Engine.handle(msg.copy(id = "m2")) }
        assertEquals(1, logged())
        val stranger = Peer("Eve")
        // f1 claims Bob's device but is signed with Eve's key; f2 comes from Eve's device, which
        // Ann has never pinned. Neither may be logged.
        val forged = listOf(
            InMsg("f1", bob.device, bob.blob(bob.appDevice(), Alert(AlertKind.SOS), stranger.keys.sigPriv), 0),
            InMsg("f2", stranger.device, stranger.blob(bob.appDevice(), Alert(AlertKind.SOS)), 0),
        )
        runBlocking { forged.forEach { Engine.handle(it) } }
        assertEquals(1, logged())
        val dev = bobsDevice()
        // Replaces the pinned encryption key with one that differs from the server's. After sync
        // the pin must keep the replaced value, not take the server's.
        Engine.store.update { it.copy(pins = it.pins + (dev.id to PinnedKey(stranger.auth.deviceId, dev.sigPub, 0))) }
        runBlocking { Engine.sync() }
        assertTrue(Engine.store.now.pins[dev.id]!!.encPub != dev.encPub)
        // With the pin no longer matching, Bob's genuine alert is dropped and the key change is
        // reported on screen.
        deliver(Alert(AlertKind.SOS))
        assertEquals(1, logged())
        launch()
        shows("Keys of Bob's device \"Bob's phone\" changed.")
    }
}
