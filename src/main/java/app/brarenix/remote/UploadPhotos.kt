/*
 * Uploads the photos one at a time on the IO dispatcher and collects each Drive file id with a
 * numbered name and a note. It then sends one request and watches for its result through a
 * callback. An expired login clears the token and restarts authorization, and any other error is
 * shown through say.
 */
package app.brarenix.remote

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Uploads each photo to the user's Google Drive, then sends a request carrying the
// uploaded file ids so that listings are created from them.

suspend fun MainActivity.uploadPhotos(uris: List<Uri>, opts: JSONObject, notes: List<String>, t: String, job: Long) {
    try {
        val arr = JSONArray()
        uris.forEachIndexed { i, uri ->
            say("Uploading photo ${i + 1} of ${uris.size} to your Google Drive…")
            // Uploads run in order, so one failure skips the remaining photos and no request is
            // sent.
            val id = withContext(Dispatchers.IO) { uploadPhoto(t, job, i, this@uploadPhotos, uri) }
            // Notes pair with photos by index, so with three photos and one note, photos 2 and 3
            // get an empty note.
            arr.put(JSONObject().put("fileId", id).put("name", "Phone photo ${i + 1}").put("note", notes.getOrElse(i) { "" }))
        }
        send("Create ${uris.size} listing${if (uris.size > 1) "s" else ""} from photos", "photoListings", JSONObject().put("photos", arr).put("opts", opts))
            { id -> watchResult("photoListings", id, "Photos to listings") { r -> say("Phone photos: ${if (r.optBoolean("ok")) "${r.optJSONArray("drafts")?.length() ?: 0} listings created" else "didn't finish"}. ${r.optString("note")}") } }
    } catch (e: AuthExpired) { token = null; authorize(false) } catch (e: Exception) { say("Upload failed: ${e.message}") }
}
