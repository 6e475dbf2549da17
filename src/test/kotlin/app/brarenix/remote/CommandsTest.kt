/*
 * Tests the subscription button, the command buttons and the automation switches, judged by the
 * command files the app writes into the Drive folder. Each test writes a status file to shape what
 * the app knows about the browser extension, signs in (or stays signed out on purpose), taps
 * through Host, and uses until because the app writes commands on its own IO threads. commands()
 * returns those files sorted by their "at" time, so an index is the order of sending.
 */
package app.brarenix.remote

import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 6, 10 and 11: subscription, command buttons, automations. */
class CommandsTest : AppTest() {
    /**
     * Taken once per test, so every status file a test writes carries the same recent "at" and
     * reads as fresh.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun subscribeOpensThePayPageAndSendsPayWatch() {
        // Signed out and with no status, the pay link falls back to a fixed page with plan=elite
        // and no install_id.
        host.tap("Subscribe / manage plan")
        assertEquals("https://sellwise.example/?plan=elite&billing=m#pricing", host.opened())
        assertTrue(message().startsWith("Tip: connect Chrome first"))

        // The install id "a b/1" checks query encoding: the space is expected as %20 and the slash
        // as %2F, and the tier "pro" replaces the default plan.
        status("""{"at": $now, "installId": "a b/1", "siteUrl": "https://pay.example/", "plan": {"tier": "pro"}}""")
        signIn()
        host.tap("Subscribe / manage plan")
        assertEquals("https://pay.example/?install_id=a%20b%2F1&plan=pro&billing=m#pricing", host.opened())
        assertTrue(message().startsWith("After PayPal confirms your payment"))
        // Comparing the whole list of types proves the signed-out tap sent nothing and this tap
        // sent exactly one payWatch.
        host.until("payWatch sent") { commands().map { it.getString("type") } == listOf("payWatch") }

        // A non-https site address and an unknown tier are each expected to fall back to the
        // defaults on their own, while install_id=x is still kept.
        status("""{"at": $now, "installId": "x", "siteUrl": "ftp://pay.example", "plan": {"tier": "gold"}}""")
        host.pull()
        host.tap("Subscribe / manage plan")
        assertEquals("https://sellwise.example/?install_id=x&plan=elite&billing=m#pricing", host.opened())
    }

    @Test
    fun commandButtonsSendTheirCommandsAndConfirmFirstWhereAsked() {
        // Signed out, the button only shows a message and writes no command.
        host.tap("Share first third")
        assertEquals("Sign in first.", message())
        signIn()
        host.tap("Share first third")
        host.until("share sent") { commands().size == 1 }
        assertEquals("""{"part":"third1"}""", commands()[0].getJSONObject("args").toString())
        assertEquals("share", commands()[0].getString("type"))
        assertEquals("\"Share first third\" sent. Chrome picks it up within about a minute while it's open.", message())

        // This button asks first: Cancel must send nothing, so after the dialog is opened a second
        // time the count is still one until Run is tapped.
        host.tap("Send offers now")
        host.tap("Cancel")
        host.tap("Send offers now")
        assertEquals(1, commands().size)
        host.tap("Run")
        host.until("ebay sent") { commands().size == 2 }
        assertEquals("""{"job":"offers"}""", commands()[1].getJSONObject("args").toString())
        assertEquals("ebay", commands()[1].getString("type"))
    }

    @Test
    fun switchesSendTogglesAndFollowTheStatusWithoutSending() {
        // A status file must exist before sign-in so the switches have a state to start from.
        status("""{"at": $now}""")
        signIn()
        // The tap sends on=true, so the switch is expected to start off.
        host.tap("Party sharing")
        host.until("toggle sent") { commands().size == 1 }
        assertEquals("toggle", commands()[0].getString("type"))
        assertEquals("""{"key":"partyEnabled","on":true}""", commands()[0].getJSONObject("args").toString())

        // Setting the switches from a new status must not fire their send handlers, which the
        // final count of one checks after settle.
        status("""{"at": $now, "toggles": {"partyEnabled": false, "enabled": true}}""")
        host.pull()
        host.until("switches set") {
            !(host.find("Party sharing") as CompoundButton).isChecked && (host.find("Scheduled sharing") as CompoundButton).isChecked
        }
        host.settle()
        assertEquals(1, commands().size)
    }
}
