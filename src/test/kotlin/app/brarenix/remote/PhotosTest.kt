/*
 * Tests the photos-to-listings flow: Host.pick answers the photo picker, Host.type fills the note
 * and option fields, and "Upload & create" is expected to upload each photo into the Drive folder
 * as a JPEG and then write one photoListings command that names them. A result file with that
 * command's id becomes the message, and the options stay filled for the next pick. The second test
 * checks that the signed-out case and an unreadable file both send no command.
 */
package app.brarenix.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 7: photos to listings. */
class PhotosTest : AppTest() {
    /**
     * Writes a blank PNG of the given size into the temporary root, outside the Drive folder, so
     * only uploads land in the folder.
     */
    private fun photo(name: String, width: Int, height: Int) = File(tmp.root, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun photosAreUploadedScaledAndTurnedIntoListings() {
        signIn()
        host.tap("Several photos")
        host.pick(listOf(photo("a.png", 2000, 1000), photo("b.png", 800, 600)))
        host.type("Photo 1 notes (optional)", "NWT")
        // 300 is above the stated range of 50–200; the command is expected to carry 200.
        host.type("Price markup, % of sold comps (50–200)", "300")
        host.type("e.g. Bundle 2+ for a discount", "Thanks!")
        host.tap("Upload & create")
        host.until("photoListings sent") { commands().isNotEmpty() }
        val args = commands().single().getJSONObject("args")
        val photos = args.getJSONArray("photos")
        assertEquals(2, photos.length())
        // Expected sizes: 2000×1000 comes down to 1600×800 with its ratio kept, while 800×600
        // stays as it is.
        for ((i, size) in listOf(1600 to 800, 800 to 600).withIndex()) {
            val p = photos.getJSONObject(i)
            // Upload names end in the photo's position counted from 1, so the second photo ends in
            // -2.jpg.
            assertTrue(p.getString("fileId").matches(Regex("lvphoto-\\d+-${i + 1}\\.jpg")))
            assertEquals(if (i == 0) "NWT" else "", p.getString("note"))
            val jpeg = BitmapFactory.decodeFile(File(host.folder, p.getString("fileId")).path)
            assertEquals(size, jpeg.width to jpeg.height)
        }
        assertEquals(200, args.getJSONObject("opts").getInt("markup"))
        assertEquals("Thanks!", args.getJSONObject("opts").getString("signature"))

        chrome("brarenix-result-photoListings.json", """{"id": "${commands()[0].getString("id")}", "ok": true, "drafts": [1, 2], "note": "Saved as drafts."}""")
        host.wait(10)
        // The count 2 is expected from the length of "drafts", followed by the note.
        host.until("the result") { message() == "Phone photos: 2 listings created. Saved as drafts." }

        host.tap("One photo")
        host.pick(listOf(photo("c.png", 10, 10)))
        // The next pick shows the markup as clamped to 200 and keeps the signature typed before.
        assertTrue(host.screen().contains("field \"Price markup, % of sold comps (50–200)\" = 200"))
        assertTrue(host.screen().contains("field \"e.g. Bundle 2+ for a discount\" = Thanks!"))
    }

    @Test
    fun aPhotoThatCannotBeReadSendsNoCommandAndSignedOutNothingStarts() {
        host.tap("One photo")
        host.pick(listOf(photo("a.png", 10, 10)))
        // The picker still opens while signed out, but answering it only brings this message.
        assertEquals("Sign in first.", message())
        signIn()
        host.tap("One photo")
        // A text file cannot be decoded as an image, so the upload fails before any command is
        // written.
        host.pick(listOf(File(tmp.root, "notes.txt").apply { writeText("not a photo") }))
        host.tap("Upload & create")
        host.until("the failure") { message().startsWith("Upload failed: ") }
        assertTrue(commands().isEmpty())
    }
}
