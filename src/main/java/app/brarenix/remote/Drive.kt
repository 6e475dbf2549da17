package app.brarenix.remote

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Google answered HTTP 401: the access token has expired or was revoked. */
class AuthExpired : IOException("Google sign-in expired")

/**
 * Google Drive v3 REST on the app data folder that the Chrome extension shares with this app, and
 * Google's userinfo. The base address is the system property "brarenix.google" (Google's by
 * default), so that runs and tests can point it at another server.
 */
object Drive {
    private val base get() = System.getProperty("brarenix.google", "https://www.googleapis.com").trimEnd('/')

    private fun call(t: String, path: String, body: ByteArray? = null, type: String? = null): ByteArray {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $t")
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        if (code == 401) throw AuthExpired()
        if (code !in 200..299) throw IOException("Google Drive answered HTTP $code")
        return c.inputStream.use { it.readBytes() }
    }

    private fun json(bytes: ByteArray) = JSONObject(String(bytes, Charsets.UTF_8))

    /** The content of the app data folder's file [name], or null when there is no such file. */
    fun read(t: String, name: String): JSONObject? {
        val q = URLEncoder.encode("name = '$name'", "UTF-8")
        val files = json(call(t, "/drive/v3/files?spaces=appDataFolder&fields=files(id)&q=$q")).optJSONArray("files")
        val id = files?.optJSONObject(0)?.optString("id") ?: return null
        return json(call(t, "/drive/v3/files/$id?alt=media"))
    }

    /** Writes a command file for Chrome and returns its request id. */
    fun send(t: String, type: String, args: JSONObject = JSONObject()): String {
        val id = UUID.randomUUID().toString()
        val cmd = JSONObject().put("id", id).put("type", type).put("args", args).put("at", System.currentTimeMillis())
        upload(t, "brarenix-cmd-$id.json", cmd.toString().toByteArray())
        return id
    }

    /** Creates the file [name] in the app data folder (one multipart request) and returns its id. */
    fun upload(t: String, name: String, bytes: ByteArray): String {
        val boundary = "brarenix-" + UUID.randomUUID()
        val meta = JSONObject().put("name", name).put("parents", JSONArray().put("appDataFolder"))
        val mime = if (name.endsWith(".json")) "application/json" else "image/jpeg"
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n".toByteArray())
            write("--$boundary\r\nContent-Type: $mime\r\n\r\n".toByteArray())
            write(bytes)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        return json(call(t, "/upload/drive/v3/files?uploadType=multipart&fields=id", body,
            "multipart/related; boundary=$boundary")).getString("id")
    }

    /** The signed-in account's e-mail address. */
    fun email(t: String): String? = json(call(t, "/oauth2/v3/userinfo")).optString("email").ifEmpty { null }
}
