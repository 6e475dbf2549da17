// Sign-in stand-in: Google's sign-in service can't be had here. It is a Robolectric shadow of
// play-services' Identity (named in src/test/resources/robolectric.properties) whose
// AuthorizationClient answers authorize() with a new access token, one that the Drive stand-in
// accepts for an hour. It issues tokens and does nothing more.
package stubs

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        /** Issued tokens and when each expires. */
        private val tokens = ConcurrentHashMap<String, Long>()

        fun valid(token: String?) = token != null && (tokens[token] ?: 0L) > System.currentTimeMillis()

        /** Lets every issued token expire, as an hour going by would. */
        fun expireAll() = tokens.replaceAll { _, _ -> 0L }

        @JvmStatic @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient =
            Proxy.newProxyInstance(AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, _ ->
                if (method.name != "authorize") throw UnsupportedOperationException(method.name)
                val token = "stub-" + UUID.randomUUID()
                tokens[token] = System.currentTimeMillis() + 3_600_000
                Tasks.forResult(AuthorizationResult(null, token, null, listOf("https://www.googleapis.com/auth/drive.appdata"), null, null))
            } as AuthorizationClient
    }
}
