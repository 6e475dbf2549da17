// Drive stand-in: Google Drive and Google's userinfo can't be had here. A small HTTP server on
// 127.0.0.1 (a free port) over one folder, answering just the calls that app.brarenix.remote.Drive
// makes. A file's Drive name, and its id, is its name in the folder, so whoever plays the Chrome
// extension writes brarenix-status.json and brarenix-result-<kind>.json there and reads the command
// files there. A token that the sign-in stand-in did not issue, or that has expired, gets HTTP 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class DriveStub(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { answer(it) } }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (code, body) = when {
            !ShadowIdentity.valid(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")) -> 401 to "{}".toByteArray()
            path == "/oauth2/v3/userinfo" -> 200 to JSONObject().put("email", EMAIL).toString().toByteArray()
            path == "/drive/v3/files" -> {
                val name = Regex("name = '(.*)'").find(URLDecoder.decode(ex.requestURI.rawQuery, "UTF-8"))!!.groupValues[1]
                val files = JSONArray()
                if (File(folder, name).isFile) files.put(JSONObject().put("id", name))
                200 to JSONObject().put("files", files).toString().toByteArray()
            }
            path.startsWith("/drive/v3/files/") -> File(folder, path.substringAfterLast('/')).let {
                if (it.isFile) 200 to it.readBytes() else 404 to "{}".toByteArray()
            }
            path == "/upload/drive/v3/files" && ex.requestMethod == "POST" -> {
                // multipart/related: the metadata part, then the content part.
                val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val parts = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
                val name = JSONObject(parts[1].substringAfter("\r\n\r\n")).getString("name")
                File(folder, name).writeBytes(parts[2].substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
                200 to JSONObject().put("id", name).toString().toByteArray()
            }
            else -> 404 to "{}".toByteArray()
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        /** The stand-in account's e-mail address. */
        const val EMAIL = "seller@example.com"
    }
}
