/*
 * Decodes the photo at u on the IO dispatcher, then sets it on the view back in the caller's
 * context.
 */
package app.brarenix.remote

import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showPhoto(iv: ImageView, activity: MainActivity, u: Uri) {
  val bmp: Bitmap? = withContext(Dispatchers.IO) { activity.loadPhotoBitmap(u) }
  iv.setImageBitmap(bmp)
}
