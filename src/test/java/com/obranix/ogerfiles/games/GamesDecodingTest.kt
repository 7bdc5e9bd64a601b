/*
 * Feeds raw JSON text to decodeGames and parseAspect and checks the decoded games and categories,
 * including how malformed or mixed values are treated. The first test covers the outer shape of
 * the answer, the second the category list and the loose typing of game fields, and the third the
 * text form of an aspect ratio.
 */
package com.obranix.ogerfiles.games

import com.obranix.ogerfiles.core.network.DecodedCategory
import com.obranix.ogerfiles.core.network.decodeGames
import com.obranix.ogerfiles.core.network.parseAspect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** GET games answers in more than one shape; the decoder takes what it can and drops the rest. */
class GamesDecodingTest {
    @Test fun oddShapesOfTheWholeAnswer() {
        // A bare array is the game list; an object without games or categories may wrap them in "data".
        assertEquals(listOf("a"), decodeGames("""[{"id": "a"}]""").games.map { it.id })
        val wrapped = decodeGames("""{"data": {"games": [{"slug": "b"}], "categories": ["Arcade"]}}""")
        assertEquals(listOf("b"), wrapped.games.map { it.id })
        // A category given as a plain string uses that string as both id and name.
        assertEquals(listOf(DecodedCategory("Arcade", "Arcade")), wrapped.categories)
        // "games" that is not an array gives no games rather than a failure.
        assertEquals(emptyList<Any>(), decodeGames("""{"games": {"id": "a"}}""").games)
        // With no categories field and no category on any game, the category list is empty.
        assertEquals(emptyList<Any>(), decodeGames("""{"games": []}""").categories)
    }

    @Test fun oddCategoriesAndGameFields() {
        // Traced below: 7 becomes id "7", rpg keeps its slug and title, the second rpg, the
        // id-less label and null are dropped, and racing is added from game one, while game
        // three's arcade matches Arcade ignoring case and is not added again.
        val decoded = decodeGames(
            """
            {
              "categories": [
                "Arcade", 7, {"slug": "rpg", "title": "Role-playing"}, {"id": "rpg", "name": "Again"},
                {"name": "Sports"}, {"label": "no id"}, null
              ],
              "games": [
                {"id": "one", "name": "One", "category": {"id": "racing", "name": "Racing"}, "members_only": "1",
                 "mobile_friendly": "0", "aspect": "16:9", "type": "rom", "core": "mgba", "cover": "/c/one.png"},
                {"slug": "two", "category_id": 7, "members_only": "yes", "mobile_friendly": "no", "aspect": 1.5,
                 "type": "ruffle", "thumbnail": " ", "thumb": "/t/two.png", "play_path": "/play/two"},
                {"id": "three", "title": "Three", "category": "arcade", "members_only": true, "mobile_friendly": null,
                 "engine": "html5", "type": "flash", "system": "nes", "core": "fceumm"},
                {"title": "no id at all"},
                42,
                null
              ]
            }
            """,
        )
        // First of a repeated id wins; entries without any id are left out; game-only categories are
        // added unless one matches ignoring case.
        assertEquals(
            listOf(
                DecodedCategory("Arcade", "Arcade"),
                DecodedCategory("7", "7"),
                DecodedCategory("rpg", "Role-playing"),
                DecodedCategory("Sports", "Sports"),
                DecodedCategory("racing", "Racing"),
            ),
            decoded.categories,
        )

        // The size check shows that the id-less game, the number 42 and null were all dropped.
        val (one, two, three) = decoded.games
        assertEquals(3, decoded.games.size)

        // With no "title", the title is read from "name".
        assertEquals("One", one.title)
        // An object category gives both id and name.
        assertEquals("racing" to "Racing", one.categoryId to one.categoryName)
        // The string "1" counts as true for members_only, and "0" turns mobile_friendly off.
        assertTrue(one.membersOnly)
        assertFalse(one.mobileFriendly)
        // The text "16:9" is split into width and height.
        assertEquals(16.0 to 9.0, one.aspectWidth to one.aspectHeight)
        assertNull(one.player) // a generic "type" is no player
        assertEquals("mgba", one.system) // the system falls back to the core
        assertEquals("/c/one.png", one.thumbnail)

        // Without "id" the slug is the id, and with no title or name the id is also the title.
        assertEquals("two", two.id)
        assertEquals("two", two.title)
        // A numeric category_id 7 becomes the string "7".
        assertEquals("7", two.categoryId)
        assertFalse(two.membersOnly) // only true or 1
        assertTrue(two.mobileFriendly) // only false or 0 turn it off
        assertNull(two.aspectWidth) // a number is no aspect
        assertEquals("ruffle", two.player)
        assertEquals("/t/two.png", two.thumbnail) // blank values are skipped
        assertEquals("/play/two", two.playPath)

        assertTrue(three.membersOnly)
        assertTrue(three.mobileFriendly)
        // The "engine" value html5 is the player here, even though "type" is flash.
        assertEquals("html5", three.player)
        // An explicit system wins over the core, which is still kept as core.
        assertEquals("nes", three.system)
        assertEquals("fceumm", three.core)
        // A category given as a plain string is used as the id.
        assertEquals("arcade", three.categoryId)
    }

    @Test fun aspectText() {
        // Blanks around the numbers and the colon are ignored.
        assertEquals(4.0 to 3.0, parseAspect(" 4 : 3 "))
        // Zero, negative, three-part, non-numeric and empty texts all give null.
        assertNull(parseAspect("0:9"))
        assertNull(parseAspect("16:-9"))
        assertNull(parseAspect("4:3:2"))
        assertNull(parseAspect("wide"))
        assertNull(parseAspect(""))
    }
}
