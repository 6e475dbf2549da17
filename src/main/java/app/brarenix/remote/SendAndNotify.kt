/*
 * Sends a typed command through Drive on the IO dispatcher, records the returned id with its label
 * as pending, tells the user, then passes the id to onSent.
 */
package app.brarenix.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendAndNotify(activity: MainActivity, label: String, onSent: ((String) -> Unit)?, t: String, type: String, args: JSONObject) {
  try {
    val id = withContext(Dispatchers.IO) { Drive.send(t, type, args) }
    activity.pending.put(id, label)
    activity.say("\"$label\" sent. Chrome picks it up within about a minute while it's open.")
    onSent?.invoke(id)
  } catch (_: AuthExpired) {
    // Clear the expired token so authorization starts fresh.
    activity.token = null; activity.authorize(false)
  } catch (err: Exception) {
    activity.say("Couldn't send: ${err.message}")
  }
}
