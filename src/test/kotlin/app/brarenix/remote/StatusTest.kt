/*
 * Tests how brarenix-status.json is drawn: the status lines, plan line, log, acknowledgement
 * messages and disabled features. Each test writes the file, then signs in, pulls, or waits for
 * the poll so the app reads it, and compares screen text. Times are formatted here as the app is
 * expected to show them, so the checks hold in any locale.
 */
package app.brarenix.remote

import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ShadowIdentity

/** Jobs 3, 4 and 5: status, acknowledgements, feature gating. */
class StatusTest : AppTest() {
    /**
     * One timestamp per test keeps "at" recent, so the status reads as online.
     */
    private val now = System.currentTimeMillis()
    private fun shows(text: String) = host.text(R.id.status).contains(text)
    /**
     * Short time format in the default locale, the form the status lines are expected to use.
     */
    private fun time(t: Long) = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(t))

    @Test
    fun statusIsDrawnAndPullReadsItAgain() {
        status("""{"at": $now, "plan": {"name": "Elite", "trial": true, "trialDaysLeft": 5}, "installId": "inst-1",
            "account": {"handle": "closetqueen"}, "running": {"what": "Sharing", "since": $now}, "nextRun": ${now + 3_600_000},
            "last": {"result": "ok", "shared": 10, "planned": 12}, "ebayLast": {"job": "offers", "result": "ok"},
            "promo": {"queued": 3}, "version": "3.2.1", "log": [{"time": "2026-12-16T10:00:00Z", "action": "share",
            "result": "ok", "stats": {"result": "done", "shared": 10, "planned": 12}}]}""")
        signIn()
        // One status line per field: for example shared 10 and planned 12 give "10/12 shared", and
        // nextRun one hour ahead shows as that clock time.
        assertEquals(listOf("Chrome online", "Plan: Elite trial, 5 days left", "Poshmark: @closetqueen",
            "Running now: Sharing (since ${time(now)})", "Next share: ${time(now + 3_600_000)}", "Last run: ok · 10/12 shared",
            "Last eBay job: offers ok", "Posts queued today: 3", "Extension 3.2.1"), host.text(R.id.status).lines())
        assertTrue(host.screen().contains("plan:    Current plan: Elite (trial, 5 days left) / Install ID: inst-1"))
        // The log entry is expected as date and minute with action and result, and its stats on an
        // indented second line.
        assertEquals("2026-12-16 10:00  share ok\n      done (10/12 shared)", host.text(R.id.log))

        // An "at" four minutes old replaces "Chrome online" with the age in minutes; absent fields
        // show "not detected", "Idle" and "Nothing yet.".
        status("""{"at": ${now - 4 * 60_000}, "version": "3.2.2"}""")
        host.pull()
        host.until("the new status") { shows("Chrome last seen 4 min ago") }
        assertTrue(shows("Poshmark: not detected\nIdle\nExtension 3.2.2"))
        assertEquals("Nothing yet.", host.text(R.id.log))
    }

    @Test
    fun withoutAStatusFileChromeHasNotCheckedInUntilThePollReadsOne() {
        signIn()
        // With no status file at all the app says the extension hasn't checked in; the poll within
        // 20 seconds of app time picks up the new file.
        assertTrue(shows("Chrome hasn't checked in yet"))
        status("""{"at": $now}""")
        host.wait(20)
        host.until("the poll") { shows("Chrome online") }
    }

    @Test
    fun anExpiredTokenSignsInSilentlyAndADriveFailureIsReported() {
        status("""{"at": $now}""")
        signIn()
        val old = host.activity.token
        // Expiring the token makes the next pull get a new one without a tap, shown by a token
        // different from the old one.
        ShadowIdentity.expireAll()
        host.pull()
        host.until("a new token") { host.activity.token.let { it != null && it != old } }
        // A status file that does not parse is expected to be reported as a Drive failure.
        status("not json")
        host.pull()
        host.until("the failure") { message().startsWith("Couldn't reach Google Drive: ") }
    }

    @Test
    fun acknowledgementsAreReportedOnce() {
        status("""{"at": $now}""")
        signIn()
        host.tap("Share whole closet")
        host.tap("Bundle offers")
        // Both commands stay pending until their acknowledgements arrive.
        host.until("both sent") { commands().size == 2 && host.activity.pending.size == 2 }
        val id = commands().associate { it.getString("type") to it.getString("id") }
        status("""{"at": $now, "acks": {"${id["share"]}": {"ok": true}}}""")
        host.pull()
        host.until("the ack") { message() == "Share whole closet: done in Chrome" }
        // The share ack is repeated, yet only the new bundles ack reaches the message, with its
        // reason in brackets.
        status("""{"at": $now, "acks": {"${id["share"]}": {"ok": true}, "${id["bundles"]}": {"ok": false, "reason": "no bundles"}}}""")
        host.pull()
        host.until("the second ack") { message() == "Bundle offers: didn't run (no bundles)" }
        // A later pull must not show an ack again over the newer message.
        host.tap("Search")
        host.pull()
        assertEquals("Type something to search.", message())
    }

    @Test
    fun featuresSetFalseDisableAndDimTheirControls() {
        // share=false is expected to disable both the share button and the scheduled-sharing
        // switch and set their alpha to 0.45; features left out stay enabled.
        status("""{"at": $now, "features": {"share": false, "relist": true}}""")
        signIn()
        for (label in listOf("Share whole closet", "Scheduled sharing")) {
            assertFalse(label, host.find(label).isEnabled)
            assertEquals(0.45f, host.find(label).alpha)
        }
        assertTrue(host.find("Relist now").isEnabled)
        assertTrue(host.find("Bundle offers").isEnabled)
        status("""{"at": $now}""")
        host.pull()
        // A status without features is expected to enable the controls again and reset their alpha
        // to 1.
        host.until("enabled again") { host.find("Share whole closet").isEnabled && host.find("Share whole closet").alpha == 1f }
    }
}
