/*
 * Handles the outcome of a Google authorization request. When the result needs user consent, its
 * pending intent goes to the activity's auth launcher. Otherwise the result goes straight to
 * onAuthorized.
 */
package app.brarenix.remote

import androidx.activity.result.IntentSenderRequest

import com.google.android.gms.auth.api.identity.AuthorizationResult

internal class AuthorizeResultHandler(private val interactive: Boolean, private val activity: MainActivity) : (AuthorizationResult) -> Unit {
    override fun invoke(result: AuthorizationResult) {
        if (result.hasResolution()) {
            if (!interactive && activity.prefs.getBoolean("signedIn", false)) {
                // The `!!` relies on a result that has a resolution also carrying its pending
                // intent.
                activity.authLauncher.launch(IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build())
            } else {
                activity.authLauncher.launch(IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build())
            }
        } else {
            // No resolution means access is already granted, so no consent screen is shown.
            activity.onAuthorized(result)
        }
    }
}
