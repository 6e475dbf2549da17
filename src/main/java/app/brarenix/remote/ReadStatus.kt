/*
 * Reads brarenix-status.json through Drive with token t, returning nullable JSON.
 */
package app.brarenix.remote

import org.json.JSONObject

fun readStatus(t: String): JSONObject? = Drive.read(t, "brarenix-status.json")
