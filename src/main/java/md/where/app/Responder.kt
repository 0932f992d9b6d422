/*
 * Answers location requests from other accounts, following the policy this user set for each
 * account. onRequest picks one of three outcomes. It can send a DENIED reply at once, answer at
 * some precision, or call ask. ask sends a PENDING reply, shows an approval prompt, stores an Ask
 * keyed by reqId and starts a timer. resolve takes each pending request out of the map, whether
 * the user decided on it or its timer ran out, and then answers or declines. answer runs in
 * Engine.scope: it gets a fix, coarsens it unless precision is 0, sends it and logs the result.
 */
package md.where.app

import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import md.where.shared.Crypto
import md.where.shared.DeviceInfo
import md.where.shared.Feature
import md.where.shared.Fix
import md.where.shared.Grid
import md.where.shared.LocateReply
import md.where.shared.LocateRequest
import md.where.shared.Precision
import md.where.shared.ReplyStatus

/**
 * Honors — or turns down — someone else's location request, enforcing what *we* allowed them: the
 * precision, and whether answering is instant or asks first.
 */
object Responder {

    /**
     * Entry point for an incoming LocateRequest. It sends a reply or a prompt without waiting,
     * since answer, ask and reply each launch their own coroutine.
     */
    fun onRequest(account: String, device: DeviceInfo, req: LocateRequest) {
        // Requests from our own account skip the policy check and get the exact fix (precision 0).
        // The quiet flag marks them as self-requests.
        if (account == Engine.myAccount) {
            // Our own phone via one of our other devices.
            answer(account, device, req.reqId, 0, quiet = true)
            return
        }
        val who = Engine.store.now.nameOf(account)
        val pol = Engine.store.now.policy(account).effective(Feature.REQUEST)
        val allowed = pol.precision
        // A null precision in the effective REQUEST policy means this account has no access at
        // all.
        if (allowed == null) {
            reply(device, LocateReply(req.reqId, ReplyStatus.DENIED,
                info = "${myName()} hasn't given you access"))
            Engine.store.log(account, "denied", "$who tried to check your location (no access)")
            // The "acc" prefix keeps this notification id apart from the ask prompt, whose id is
            // the bare reqId hash.
            Notifs.show(Engine.ctx, ("acc" + req.reqId).hashCode(),
                Notifs.simple(Engine.ctx, Notifs.CH_ACCESS, "$who tried to check your location",
                    "Blocked: they have no access.", account))
            return
        }
        // Non-instant policies always ask, with no fallback, so a timeout declines the request.
        if (!pol.instant) {
            ask(account, device, req, fallback = null)
            return
        }
        // Instant: honor it if it's within their allowance.
        when {
            // Larger precision values are coarser, since answer uses the value as the fix
            // accuracy. With allowed 1000: want 5000 is sent as 5000, want 200 is raised to 1000,
            // and want 0 asks with 1000 as the fallback.
            req.want >= allowed -> answer(account, device, req.reqId, req.want)
            req.want == 0 -> ask(account, device, req, allowed) // exact wanted: ask, their allowance as fallback
            else -> answer(account, device, req.reqId, allowed)
        }
    }

    // Requests awaiting the owner's answer: reqId → pending item.
    private val asks = LinkedHashMap<String, Ask>()

    /**
     * Replies PENDING, registers the request with a timeout timer and posts an approval prompt. A
     * fallback precision turns the prompt into exact-or-fallback, and a timeout then sends the
     * fallback instead of declining.
     */
    private fun ask(account: String, device: DeviceInfo, req: LocateRequest, fallback: Int?) {
        val who = Engine.store.now.nameOf(account)
        val timeout = Engine.store.now.settings.askTimeoutMin

        // Tell the requester we're asking — so they don't sit waiting with no feedback.
        reply(device, LocateReply(req.reqId, ReplyStatus.PENDING,
            info = "Waiting for ${myName()} to approve (up to $timeout min)"))

        // The timer runs in Engine.scope. If the request was resolved first, resolve finds no
        // entry and does nothing.
        val job = Engine.scope.launch {
            // askTimeoutMin is in minutes; for example, 5 minutes gives 300000 ms.
            delay(timeout * 60_000L)
            resolve(req.reqId, Decision.TIMEOUT)
        }
        // The entry is keyed by reqId, so a repeated reqId replaces the earlier entry and cancels
        // its timer.
        synchronized(asks) { asks.put(req.reqId, Ask(account, device, req, fallback, job)) }?.job?.cancel()

        val title = if (fallback != null) "$who asks for your exact location"
        else "$who wants your location (${Precision.label(req.want)})"
        val body = buildString {
            req.note?.let { append("“$it”\n") }
            append(if (fallback != null)
                "If you don't answer in $timeout min, they get ${Precision.label(fallback)}."
            else
                "If you don't answer in $timeout min, the request is declined.")
        }
        val contentIntent = Notifs.openApp(Engine.ctx, account)
        val b = NotificationCompat.Builder(Engine.ctx, Notifs.CH_ASK)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // Auto-dismiss the prompt once the window closes, so a late tap can't do anything.
            .setTimeoutAfter(timeout * 60_000L)
            .setContentIntent(contentIntent)
            .addAction(0, if (fallback != null) "Share exact" else "Share",
                Notifs.action(Engine.ctx, ActionReceiver.ASK, req.reqId, Decision.REQUESTED.ordinal))
        // The middle action exists only when a fallback does. Each action carries reqId and a
        // Decision ordinal.
        if (fallback != null)
            b.addAction(0, "Send ${Precision.label(fallback)}",
                Notifs.action(Engine.ctx, ActionReceiver.ASK, req.reqId, Decision.ALLOWED.ordinal))
        b.addAction(0, "Decline", Notifs.action(Engine.ctx, ActionReceiver.ASK, req.reqId, Decision.DENY.ordinal))
        // The id is reqId.hashCode(), which is how resolve cancels this prompt.
        Notifs.show(Engine.ctx, req.reqId.hashCode(), b.build())
        Engine.store.log(account, "ask", "$who requested ${Precision.label(req.want)}: waiting for you")
    }

    /** Unanswered requests. */
    fun pending(): List<Triple<String, String, Int>> = synchronized(asks) {
        // Each entry is reqId, requesting account, wanted precision. The list is built under the
        // lock, so callers get a snapshot.
        asks.map { Triple(it.key, it.value.account, it.value.req.want) }
    }

    /**
     * Resolve an outstanding request.
     * TIMEOUT sends the fallback if there is one, otherwise declines.
     */
    fun resolve(reqId: String, d: Decision) {
        // Removing under the lock lets only the first decision act. A later tap or timer for the
        // same reqId returns here.
        val a = synchronized(asks) { asks.remove(reqId) } ?: return
        // On TIMEOUT the caller is the timer job itself, so it is not cancelled.
        if (d != Decision.TIMEOUT) a.job.cancel()
        Notifs.cancel(Engine.ctx, reqId.hashCode())
        val who = Engine.store.now.nameOf(a.account)
        when (d) {
            Decision.REQUESTED -> answer(a.account, a.device, reqId, a.req.want)
            Decision.ALLOWED -> a.fallback?.let { answer(a.account, a.device, reqId, it) }
            Decision.DENY -> {
                reply(a.device, LocateReply(reqId, ReplyStatus.DENIED, info = "${myName()} declined"))
                Engine.store.log(a.account, "denied", "You declined $who's request")
            }
            // Without a fallback, a timeout is logged and reported as a denial. With one, the
            // fallback level is sent with an explanatory info.
            Decision.TIMEOUT -> {
                val fb = a.fallback
                if (fb != null) {
                    answer(a.account, a.device, reqId, fb, info = "Not approved in time, sent the allowed level")
                    Notifs.show(Engine.ctx, ("to" + reqId).hashCode(),
                        Notifs.simple(Engine.ctx, Notifs.CH_ACCESS,
                            "No answer: sent ${Precision.label(fb)} to $who",
                            "You didn't respond to the exact-location request in time.", a.account))
                } else {
                    reply(a.device, LocateReply(reqId, ReplyStatus.DENIED,
                        info = "${myName()} didn't respond in time"))
                    Engine.store.log(a.account, "denied", "$who's request expired without an answer")
                    Notifs.show(Engine.ctx, ("to" + reqId).hashCode(),
                        Notifs.simple(Engine.ctx, Notifs.CH_ACCESS, "Request from $who expired",
                            "Nothing was shared.", a.account))
                }
            }
        }
    }

    /**
     * The timer job is kept so that a replaced or resolved request can cancel it.
     */
    private class Ask(val account: String, val device: DeviceInfo,
                      val req: LocateRequest, val fallback: Int?, val job: Job)
    /**
     * Notification actions carry these values as ordinals, so the order of the constants is part
     * of the action payload.
     */
    enum class Decision { REQUESTED, ALLOWED, DENY, TIMEOUT }

    /** How we refer to ourself on the other side. */
    private fun myName(): String = Engine.store.now.session?.displayName ?: "They"

    /**
     * Fire-and-forget send to the single requesting device with ttl 600.
     */
    private fun reply(device: DeviceInfo, r: LocateReply): Job =
        Engine.scope.launch { Engine.send(listOf(device.id), r, ttl = 600) }

    /**
     * Get a fix, coarsen it to the account's grid unless exact was granted, and send.
     */
    private fun answer(account: String, device: DeviceInfo, reqId: String, precision: Int,
                       quiet: Boolean = false, info: String? = null) {
        // Getting a fix and the battery level can suspend, so the whole reply runs in a launched
        // coroutine.
        Engine.scope.launch {
            val exact = Locator.fix(Engine.ctx)
            val batt = Locator.battery(Engine.ctx)
            // A self-request is named after the device, not the account.
            val who = if (quiet) "Your ${device.name}" else Engine.store.now.nameOf(account)
            // No fix still produces a reply, with status NO_FIX and the battery level, so the
            // requester is not left waiting.
            if (exact == null) {
                Engine.send(listOf(device.id), LocateReply(reqId, ReplyStatus.NO_FIX, battery = batt,
                    info = "No location fix available"), ttl = 600)
                Engine.store.log(account, "nofix", "$who asked, but no location fix was available")
                return@launch
            }
            // Precision 0 sends the raw fix. Otherwise Grid.snap coarsens it using the account's
            // gridSecret, and the accuracy field is set to the precision value.
            val sent = if (precision == 0) exact else {
                val coarse = Grid.snap(exact.lat, exact.lon, precision,
                    Crypto.unb64(Engine.store.now.policy(account).gridSecret))
                Fix(coarse.lat, coarse.lon, precision.toFloat(), exact.src, exact.time)
            }
            Engine.send(listOf(device.id), LocateReply(reqId, ReplyStatus.OK, sent, precision, batt, info), ttl = 600)
            // The notification id depends only on the account, so a newer check from the same
            // account replaces the older notice.
            Engine.store.log(account, "shared", "$who got ${Precision.label(precision)}")
            // Self-requests post on the quiet channel.
            Notifs.show(Engine.ctx, ("acc$account").hashCode(),
                Notifs.simple(Engine.ctx, if (quiet) Notifs.CH_ACCESS_QUIET else Notifs.CH_ACCESS,
                    "$who checked your location", "Shared: ${Precision.label(precision)}", account))
        }
    }
}
