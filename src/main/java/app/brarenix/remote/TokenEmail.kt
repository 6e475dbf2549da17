/*
 * Looks up the account email through Drive, or gives null without a token.
 */
package app.brarenix.remote

internal suspend fun MainActivity.tokenEmail(): String? {
    return token?.let { token -> Drive.email(token) }
}
