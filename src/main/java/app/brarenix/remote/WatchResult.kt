/*
 * Waits for a task by reading a fixed-name result file for the given kind and matching its id. It
 * stops on a match, on a missing token, or at the deadline.
 */
package app.brarenix.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Polls the user's Drive every 10 seconds, for up to `minutes` minutes, for the result file of a task.

suspend fun MainActivity.watchResult(
    minutes: Int,
    id: String,
    onResult: ((JSONObject) -> Unit)?,
    label: String,
    kind: String,
) {
    // With minutes = 5 the deadline is 300,000 ms away, which allows about 30 polls.
    val end = System.currentTimeMillis() + minutes * 60_000L
    while (System.currentTimeMillis() < end) {
        delay(10_000)
        val t = token ?: return
        // Any read error counts as no result, so polling goes on.
        val r = try { withContext(Dispatchers.IO) { Drive.read(t, "brarenix-result-$kind.json") } } catch (e: AuthExpired) { token = null; authorize(false); null } catch (e: Exception) { null }
        // A leftover file from an earlier task has a different id and is ignored.
        if (r != null && r.optString("id") == id) {
            if (onResult != null) onResult(r)
            else say("$label: ${if (r.optBoolean("ok")) "done" else "didn't finish"}. ${r.optString("note")}")
            refresh(true)
            return
        }
    }
}
