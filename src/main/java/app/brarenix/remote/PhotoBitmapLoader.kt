/*
 * Decodes an image from a content Uri through the activity's content resolver at one eighth width
 * and height. Returns null on any failure.
 */
package app.brarenix.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal suspend fun MainActivity.loadPhotoBitmap(u: Uri): Bitmap? {
    try {
        return contentResolver.openInputStream(u)?.use { s ->
            BitmapFactory.decodeStream(s, null, BitmapFactory.Options().apply { inSampleSize = 8 }) }
    } catch (e: Exception) {
        return null
    }
}
