/*
 * Runs in the background after a cross-list start and waits for a new closet result. It compares
 * the result's at timestamp with prevAt, the value seen before the start. Once they differ, the
 * result goes to crossPickListings. On timeout it shows a message. It stops quietly if no token is
 * held.
 */
package app.brarenix.remote

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class CrossStartCallback(private val activity: MainActivity, private val prevAt: Long) : (String) -> Unit {
    override fun invoke(s: String) {
        // Poll Drive every 8 s for up to 5 minutes until a newer closet result appears.
        activity.lifecycleScope.launch {
            // The deadline is checked before each wait, so a check at 299.9 s still waits 8 s and
            // reads once more, near 308 s.
            val until: Long = System.currentTimeMillis() + 300000L
            while (true) {
                if (System.currentTimeMillis() >= until) {
                    activity.say("Chrome didn't send your listings. Make sure Chrome is open and signed in to Poshmark.")
                    return@launch
                }
                delay(8000L)
                // The token is re-read each round because the AuthExpired branch clears it; a null
                // token ends polling without any message.
                val token = activity.token ?: return@launch
                val r: JSONObject? =
                    try {
                        withContext(Dispatchers.IO) {
                            Drive.read(
                                token,
                                "brarenix-result-closet.json"
                            )
                        }
                    } catch (e: AuthExpired) {
                        // An expired sign-in is renewed, as refresh does.
                        activity.token = null; activity.authorize(false)
                        null
                    } catch (e: Exception) {
                        // Any other read failure counts as no result yet, and polling goes on.
                        null
                    }
                // optLong gives 0 when at is missing, so such a result counts as new unless prevAt
                // is also 0.
                if (r != null && r.optLong("at") != prevAt) {
                    activity.crossPickListings(r)
                    return@launch
                }
            }
        }
    }
}
