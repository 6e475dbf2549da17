/*
 * Uploads u as JPEG with a 1-based index in the name, so job 5 and i 0 give lvphoto-5-1.jpg.
 */
package app.brarenix.remote

import android.net.Uri

fun uploadPhoto(t: String, job: Long, i: Int, activity: MainActivity, u: Uri): String =
  Drive.upload(t, "lvphoto-$job-${i + 1}.jpg", activity.loadJpeg(u))
