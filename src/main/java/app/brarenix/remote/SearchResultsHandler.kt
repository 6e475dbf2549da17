/*
 * Callback that passes each JSON object straight to the activity's showResults.
 */
package app.brarenix.remote

import org.json.JSONObject

class SearchResultsHandler(private val activity: MainActivity) : (JSONObject) -> Unit {
  override fun invoke(r: JSONObject) { activity.showResults(r) }
}
