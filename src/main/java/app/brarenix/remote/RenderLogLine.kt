/*
 * Formats log entry i as "ago · result" and adds the note on a second line only when it is
 * non-empty.
 */
package app.brarenix.remote

import org.json.JSONArray

class RenderLogLine(private val log: JSONArray, private val activity: MainActivity) : (Int) -> CharSequence {
  override fun invoke(i: Int): CharSequence {
    val r = log.getJSONObject(i)
    val ago = activity.ago(r.optLong("at"))
    val res = r.optString("result")
    val note = r.optString("note")
    return "$ago · $res" + if (note.isNotEmpty()) "\n$note" else ""
  }
}
