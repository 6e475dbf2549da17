package app.brarenix.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launchShowsTheSignedOutScreenWithItsCards() {
        assertEquals("Sign in", host.text(R.id.btnAccount))
        assertTrue(host.text(R.id.status).startsWith("Sign in with the same Google account"))
        assertEquals(8, host.activity.findViewById<android.widget.LinearLayout>(R.id.sections).childCount)
    }
}
