/*
 * Tests the cross-list flow: the app sends a closet command, the answer arrives in
 * brarenix-result-closet.json, and a dialog of listings, then one of marketplaces, leads to a
 * crosslist command. The second test calls crossPickListings directly with made-up closets to
 * check the empty case, the limit of 25 listings and how marketplaces are chosen. Both sign in
 * first, and the first also pauses the activity and expires the token to check that results still
 * arrive.
 */
package app.brarenix.remote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ShadowIdentity

/** Job 9: cross-list. */
class CrossListTest : AppTest() {
    /**
     * Item i gets id "l" + i and price 10 + i, so for ("Boots", "Bag") Bag is l1 at 11 and shows
     * as "Bag  ·  $11".
     */
    private fun closet(at: Long, vararg titles: String) = """{"at": $at, "items": [${
        titles.mapIndexed { i, t -> """{"id": "l$i", "title": "$t", "price": "${10 + i}"}""" }.joinToString()}]}"""

    @Test
    fun listingsArePickedAndCrossListedToOneMarketplace() {
        // This result exists before the closet command is sent, so it must not open the dialog,
        // which the check after eight seconds confirms.
        chrome("brarenix-result-closet.json", closet(1, "Old"))
        signIn()
        host.tap("Choose listings to cross-list")
        host.until("closet sent") { commands().size == 1 }
        assertEquals("closet", commands()[0].getString("type"))
        host.wait(8)
        host.settle()
        assertFalse(host.dialogShown())

        // Away from the app, where status polling stops, the sign-in expires and the poll renews it.
        host.controller.pause()
        ShadowIdentity.expireAll()
        chrome("brarenix-result-closet.json", closet(2, "Boots", "Bag"))
        // The newer result is written while the activity is paused; the dialog is expected only
        // after resume.
        host.wait(16)
        host.controller.resume()
        host.until("the listings") { host.dialogShown() }
        // Listings start unchecked; each tap below checks one.
        assertTrue(host.screen().contains("[ ] Bag  ·  $11"))
        host.tap("Boots  ·  $10")
        host.tap("Bag  ·  $11")
        host.tap("Next")
        // With several listings one marketplace is chosen, so tapping this label alone gives a
        // single platform.
        host.tap("Etsy")
        host.tap("Cross-list")
        host.until("crosslist sent") { commands().size == 2 }
        val cmd = commands()[1]
        // Ids follow the order picked, mode is "many" for more than one listing, and autoDraft is
        // sent as true.
        assertEquals("""{"mode":"many","ids":["l0","l1"],"platforms":["etsy"],"autoDraft":true}""", cmd.getJSONObject("args").toString())
        assertEquals("\"Cross-list 2 listings to Etsy\" sent. Chrome picks it up within about a minute while it's open.", message())

        host.controller.pause()
        ShadowIdentity.expireAll()
        // The result names the command's id, which is how the app is expected to match it to the
        // request.
        chrome("brarenix-result-crosslist.json", """{"id": "${cmd.getString("id")}", "ok": true, "note": "2 drafts saved."}""")
        host.wait(20)
        // The result is expected on the message line while the activity is still paused and the
        // token expired, after 20 seconds of app time.
        host.until("the result") { message() == "Cross-list: done. 2 drafts saved." }
        host.controller.resume()
    }

    @Test
    fun oneListingGoesToSeveralMarketplacesAndTheLimitsAreKept() {
        signIn()
        // closet(1) with no titles gives an empty items array.
        host.activity.crossPickListings(JSONObject(closet(1)))
        assertEquals("No available listings found in your Poshmark closet.", message())

        // Twenty-six items: first Next with none picked, then, in a new dialog, all 26 picked to
        // exceed the cap of 25.
        host.activity.crossPickListings(JSONObject(closet(1, *Array(26) { "Item $it" })))
        host.tap("Next")
        assertEquals("Pick at least one listing.", message())
        host.activity.crossPickListings(JSONObject(closet(1, *Array(26) { "Item $it" })))
        repeat(26) { host.tap("Item $it  ·  $${10 + it}") }
        host.tap("Next")
        assertEquals("Up to 25 listings per batch.", message())

        host.activity.crossPickListings(JSONObject(closet(1, "Boots")))
        host.tap("Boots  ·  $10")
        host.tap("Next")
        // With one listing the first marketplace starts checked, so tapping it leaves none picked
        // and Cross-list refuses.
        assertTrue(host.screen().contains("[x] eBay"))
        host.tap("eBay")
        host.tap("Cross-list")
        assertEquals("Pick a marketplace.", message())
        host.activity.crossPickListings(JSONObject(closet(1, "Boots")))
        host.tap("Boots  ·  $10")
        host.tap("Next")
        host.tap("Etsy")
        host.tap("Cross-list")
        host.until("crosslist sent") { commands().size == 1 }
        // With one listing, mode is "one" and the checked marketplaces are sent in list order.
        assertEquals("""{"mode":"one","ids":["l0"],"platforms":["ebay","etsy"],"autoDraft":true}""", commands()[0].getJSONObject("args").toString())
        // One listing gives the singular "listing" and the marketplace names joined by ", ".
        assertTrue(message().startsWith("\"Cross-list 1 listing to eBay, Etsy\" sent."))
    }
}
