/*
 * Callback that has the activity watch command id under "photoListings".
 */
package app.brarenix.remote

class WatchPhotoListings(private val activity: MainActivity) : (String) -> Unit {
  override fun invoke(id: String) { activity.watchResult("photoListings", id, "Photos to listings") }
}
