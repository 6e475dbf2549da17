/*
 * Handles a picked id by having the activity watch its cross-list result.
 */
package app.brarenix.remote

internal class CrossListPickHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.watchResult("crosslist", id, "Cross-list", 45)
    }
}
