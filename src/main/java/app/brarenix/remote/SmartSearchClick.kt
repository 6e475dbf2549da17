/*
 * Trims the search field and runs the activity's smart search. Input that is empty or only
 * whitespace gets a prompt to type instead.
 */
package app.brarenix.remote

import android.widget.EditText

internal class SmartSearchClick(private val q: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val v: String = q.text.toString().trim()
        if (v.length == 0) {
            activity.say("Type what you're looking for.")
        } else {
            activity.smartSearch(v)
        }
    }
}
