/*
 * Tests Smart Search: an empty query is refused with no command, a typed query is sent as a search
 * command, and the result file is used only when its id matches that command. Rows are drawn from
 * the results, and a tap opens a row's address only when it is a web link.
 */
package app.brarenix.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: Smart Search. */
class SearchTest : AppTest() {
    @Test
    fun searchShowsTheResultRowsAndOpensOne() {
        signIn()
        host.tap("Search")
        assertEquals("Type something to search.", message())
        assertTrue(commands().isEmpty())

        host.type("e.g. Lululemon Align leggings size 6 black", "black boots")
        host.tap("Search")
        host.until("search sent") { commands().size == 1 }
        assertEquals("black boots", commands()[0].getJSONObject("args").getString("q"))
        // A result with a different id is ignored and the waiting row stays.
        chrome("brarenix-result-search.json", """{"id": "an-older-search", "q": "bag", "results": []}""")
        host.wait(10)
        host.settle()
        assertTrue(host.searchRows().single().startsWith("Searching for \"black boots\" in Chrome"))

        chrome("brarenix-result-search.json", """{"id": "${commands()[0].getString("id")}", "q": "black boots", "results": [
            {"title": "Boots", "price": "40", "size": "8", "url": "https://www.shop.example/l/1", "match": "92%"},
            {"title": "Other boots", "price": null, "sym": "£", "url": "ftp://files.example/2"}]}""")
        host.wait(10)
        host.until("the results") { host.searchRows().size == 5 }
        assertEquals(listOf("2 matches for \"black boots\" (tap to open)", "Boots", "$40 · size 8 · shop.example · match 92%",
            "Other boots", "files.example"), host.searchRows())
        host.tap("Boots")
        assertEquals("https://www.shop.example/l/1", host.opened())
        host.tap("Other boots")
        // The tap on the ftp row opens nothing.
        assertNull(host.opened())
    }
}
