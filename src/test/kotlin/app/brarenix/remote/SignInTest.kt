/*
 * Tests sign-in and the account menu: the signed-out screen, a sign-in that stores the e-mail and
 * is silent on the next launch, a failing authorization client supplied through a Robolectric
 * shadow, and sign-out and account switching. Each test uses prefs, pending and token on the
 * activity to check state that the screen does not show.
 */
package app.brarenix.remote

import android.app.Activity
import android.widget.LinearLayout
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.DriveStub

/** Jobs 1 and 2: sign in, account. */
class SignInTest : AppTest() {
    @Test
    fun launchShowsTheSignedOutScreenWithItsCards() {
        assertEquals("Sign in", host.text(R.id.btnAccount))
        assertTrue(host.text(R.id.status).startsWith("Sign in with the same Google account"))
        // The signed-out screen is expected to hold eight cards in the sections layout.
        assertEquals(8, host.activity.findViewById<LinearLayout>(R.id.sections).childCount)
    }

    @Test
    fun signInShowsTheAccountReadsStatusAndIsSilentOnTheNextLaunch() {
        status("""{"at": ${System.currentTimeMillis()}}""")
        signIn()
        assertEquals("Account", host.text(R.id.btnAccount))
        assertTrue(host.text(R.id.status).startsWith("Chrome online"))
        // launch() destroys this activity and builds a new one; the next until passes only if no
        // tap is needed to sign in again.
        assertEquals(DriveStub.EMAIL, host.activity.prefs.getString("email", null))
        host.launch()
        host.until("silent sign-in") { host.text(R.id.btnAccount) == "Account" && host.text(R.id.status).startsWith("Chrome online") }
    }

    /**
     * Replaces Identity.getAuthorizationClient with a dynamic proxy whose every method returns a
     * failed Task, so any authorization call fails with "API not available".
     */
    @Implements(Identity::class)
    class FailingIdentity {
        companion object {
            @JvmStatic @Implementation
            fun getAuthorizationClient(activity: Activity) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthorizationClient::class.java)) { _, _, _ ->
                Tasks.forException<AuthorizationResult>(Exception("API not available"))
            } as AuthorizationClient
        }
    }

    @Test @Config(shadows = [FailingIdentity::class])
    fun aFailedSignInSaysSo() {
        host.tap("Sign in")
        // The message is expected to quote the exception's text followed by a period.
        assertTrue(message().startsWith("Google sign-in failed: API not available."))
        assertEquals("Sign in", host.text(R.id.btnAccount))
    }

    @Test
    fun accountSignsOutOrSwitchesAccount() {
        signIn()
        host.tap("Share whole closet")
        // The share command stays in pending until acknowledged; waiting here makes sure sign-out
        // has something to clear.
        host.until("command pending") { host.activity.pending.isNotEmpty() }
        host.tap("Account")
        host.tap("Sign out")
        host.until("signed out") { message().startsWith("Signed out. Tap Sign in") }
        assertEquals("Sign in", host.text(R.id.btnAccount))
        assertEquals("Remote control", host.text(R.id.headerSub))
        assertTrue(host.activity.pending.isEmpty())
        // Reading with a default of true means a missing key would fail too, so sign-out must
        // write false.
        assertFalse(host.activity.prefs.getBoolean("signedIn", true))

        signIn()
        val old = host.activity.token
        host.tap("Account")
        host.tap("Switch account")
        // Switching must yield a token different from the old one while the same e-mail shows
        // again.
        host.until("signed in again") { host.activity.token.let { it != null && it != old } && host.text(R.id.headerSub) == DriveStub.EMAIL }
    }
}
