/*
 * Downloads an image from a URL and decodes it at half width and height. Returns null if the
 * download or decoding fails.
 */
package app.brarenix.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

internal suspend fun loadBitmapFromUrl(url: String): Bitmap? {
    try {
        return URL(url).openStream().use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 2 })
        }
    } catch (e: Exception) {
        return null
    }
}
