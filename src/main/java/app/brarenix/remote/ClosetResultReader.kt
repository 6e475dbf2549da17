/*
 * Reads the closet result file from Drive with the given access token, returning its JSON or null.
 */
package app.brarenix.remote

import org.json.JSONObject

internal suspend fun readClosetResult(t: String): JSONObject? {
    return Drive.read(t, "brarenix-result-closet.json")
}
