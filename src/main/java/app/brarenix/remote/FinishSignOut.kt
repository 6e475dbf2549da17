/*
 * Revokes the token at Google's endpoint on the IO dispatcher, then redraws the activity and
 * either restarts sign-in or shows a signed-out message.
 */
package app.brarenix.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishSignOut(t: String?, activity: MainActivity, thenSignIn: Boolean) {
  // Revoke the token with Google; failures are ignored.
  if (t != null) withContext(Dispatchers.IO) {
    try {
      val c = URL("https://oauth2.googleapis.com/revoke?token=$t").openConnection() as HttpURLConnection
      c.requestMethod = "POST"; c.doOutput = true
      c.outputStream.close()
      // Reading responseCode is what makes the POST actually go out.
      c.responseCode
    } catch (_: Exception) {}
  }
  activity.render()
  if (thenSignIn) activity.authorize(true) else activity.say("Signed out. Tap Sign in to use another Google account.")
}
