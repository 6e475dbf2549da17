/*
 * Sends the payWatch command through Drive; token must be set first.
 */
package app.brarenix.remote

internal suspend fun MainActivity.sendPayWatch(): String? {
    return Drive.send(token!!, "payWatch")
}
