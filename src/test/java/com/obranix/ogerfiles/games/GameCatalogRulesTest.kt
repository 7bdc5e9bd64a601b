/*
 * Checks the plain functions behind the Games tab and the web player with no app or server
 * running: filtering, mapping decoded data to a catalogue, routing a tapped game, building play
 * and redeem addresses, and the texts of a failed game page. Four fixed games, two per category
 * with one of each not mobile-friendly, feed the filter checks. A local decoded() builder makes
 * DecodedGame values for the mapping checks. The catalogue calls pass an API root that has a path,
 * so the expected addresses show which parts resolve against the bare site origin.
 */
package com.obranix.ogerfiles.games

import com.obranix.ogerfiles.core.network.DecodedCategory
import com.obranix.ogerfiles.core.network.DecodedGame
import com.obranix.ogerfiles.core.network.DecodedGames
import com.obranix.ogerfiles.feature.games.AspectRatio
import com.obranix.ogerfiles.feature.games.FilteredGames
import com.obranix.ogerfiles.feature.games.Game
import com.obranix.ogerfiles.feature.games.GameCategory
import com.obranix.ogerfiles.feature.games.GameDestination
import com.obranix.ogerfiles.feature.games.GameLaunch
import com.obranix.ogerfiles.feature.games.filterGames
import com.obranix.ogerfiles.feature.games.gameDestination
import com.obranix.ogerfiles.feature.games.gamePageErrorMessage
import com.obranix.ogerfiles.feature.games.hiddenGamesLabel
import com.obranix.ogerfiles.feature.games.redeemPageUrl
import com.obranix.ogerfiles.feature.games.sessionPlayPath
import com.obranix.ogerfiles.feature.games.toCatalog
import com.obranix.ogerfiles.feature.games.unverifiedMemberFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the Games tab and the web player: catalogue mapping, filtering, routing, URLs. */
class GameCatalogRulesTest {
    /**
     * runner and blocks keep the mobile-friendly default, palace and tiles are marked false; every
     * hidden count below follows from this split.
     */
    private val runner = Game("runner", "pixel-runner", "Pixel Runner", categoryId = "platform")
    private val palace = Game("palace", "ice-palace", "Ice Palace", categoryId = "platform", mobileFriendly = false)
    private val blocks = Game("blocks", "block-drop", "Block Drop", categoryId = "puzzle")
    private val tiles = Game("tiles", "tile-flip", "Tile Flip", categoryId = "puzzle", mobileFriendly = false)
    /**
     * The order runner, palace, blocks, tiles is the order results are expected in, so filtering
     * keeps input order.
     */
    private val games = listOf(runner, palace, blocks, tiles)

    @Test fun filteringBySearchCategoryAndMobileFriendly() {
        // Search matches title or slug, ignoring case and surrounding blanks; the category must match exactly.
        assertEquals(FilteredGames(listOf(palace), 0), filterGames(games, "  PALACE ", null, false))
        // "block-" is in no title but is part of the slug block-drop, which shows slugs are
        // searched too.
        assertEquals(FilteredGames(listOf(blocks), 0), filterGames(games, "block-", null, false))
        assertEquals(FilteredGames(listOf(blocks, tiles), 0), filterGames(games, "", "puzzle", false))
        // "Puzzle" against the category id "puzzle" finds nothing: case is ignored for search text
        // but not for the category.
        assertEquals(FilteredGames(emptyList(), 0), filterGames(games, "", "Puzzle", false))

        // The mobile-friendly filter applies after search and category, and counts what it hid.
        val mobile = filterGames(games, "", null, true)
        // All four pass search and category; the mobile filter then drops palace and tiles, so 2
        // are counted as hidden.
        assertEquals(FilteredGames(listOf(runner, blocks), 2), mobile)
        // The hint is expected when something is hidden and something is still shown.
        assertTrue(mobile.showsHiddenHint)
        assertFalse(mobile.isFilterEmpty)
        val allHidden = filterGames(games, "palace", null, true)
        // "palace" finds one game, which the mobile filter then hides: nothing is shown and 1 is
        // hidden, so isFilterEmpty is true and there is no hint.
        assertEquals(FilteredGames(emptyList(), 1), allHidden)
        assertTrue(allHidden.isFilterEmpty)
        assertFalse(allHidden.showsHiddenHint)
        // Nothing found is not "the filter hid everything".
        assertFalse(filterGames(games, "zzz", null, true).isFilterEmpty)

        // The label is singular for 1 and plural for 2.
        assertEquals("1 game hidden", hiddenGamesLabel(1))
        assertEquals("2 games hidden", hiddenGamesLabel(2))
    }

    @Test fun catalogueMapsDecodedGamesAgainstTheSite() {
        // Each game covers one mapping case: an upper-case category id, a category given by its
        // name, an unknown id with a name that matches in another case, and a game with no
        // category, a blank thumbnail and no play path.
        val decoded = DecodedGames(
            games = listOf(
                decoded("a", categoryId = "PLATFORM", thumbnail = "/thumbs/a.png", playPath = "/play/a", aspect = 16.0 to 9.0),
                decoded("b", categoryId = "Puzzle Games", thumbnail = "thumbs/b.png", playPath = "https://elsewhere/x"),
                decoded("c", categoryId = "old-id", categoryName = "puzzle games", thumbnail = "http://cdn.example/c.png", playPath = "//evil/c"),
                decoded("my game", categoryId = null, thumbnail = " ", playPath = null, membersOnly = true),
            ),
            categories = listOf(DecodedCategory("platform", "Platformers"), DecodedCategory("puzzle", "Puzzle Games")),
        )
        // The root carries /api/v1/, so resolving against it and resolving against the site origin
        // give different results.
        val catalog = decoded.toCatalog("https://hub.example/api/v1/")

        assertEquals(listOf(GameCategory("platform", "Platformers"), GameCategory("puzzle", "Puzzle Games")), catalog.categories)
        // A game's category is found by id or by name, ignoring case; order is kept.
        assertEquals(listOf("platform", "puzzle", "puzzle", null), catalog.games.map { it.categoryId })
        // Artwork and ROM addresses resolve against the site origin, not the API root.
        assertEquals(
            listOf("https://hub.example/thumbs/a.png", "https://hub.example/thumbs/b.png", "http://cdn.example/c.png", null),
            catalog.games.map { it.thumbnailUrl },
        )
        assertEquals("https://hub.example/roms/a.nes", catalog.games[0].romUrl)
        // Only a same-site path is kept as the play path; otherwise /games/<id>, path-encoded.
        assertEquals(listOf("/play/a", "/games/b", "/games/c", "/games/my%20game"), catalog.games.map { it.playPath })
        // Width 16.0 and height 9.0 become AspectRatio(16.0, 9.0); b was given no aspect, so its
        // aspect is null.
        assertEquals(AspectRatio(16.0, 9.0), catalog.games[0].aspect)
        assertNull(catalog.games[1].aspect)
        // The members-only flag passes through from the decoded game.
        assertTrue(catalog.games[3].membersOnly)

        // Without categories from the server, they come from the games, once each.
        val derived = DecodedGames(
            games = listOf(decoded("x", categoryId = "arcade", categoryName = "Arcade"), decoded("y", categoryId = "arcade"), decoded("z", categoryId = "misc")),
            categories = emptyList(),
        ).toCatalog("https://hub.example/api/v1/")
        // arcade comes from two games but is listed once, named Arcade from x's category name;
        // misc has no name, so its id serves as its name.
        assertEquals(listOf(GameCategory("arcade", "Arcade"), GameCategory("misc", "misc")), derived.categories)
    }

    @Test fun routingAndThePlayerAddresses() {
        val members = runner.copy(membersOnly = true)
        // A members-only game needs a signed-in user; signed out it routes to the MembersOnly
        // notice instead of opening.
        assertEquals(GameDestination.MembersOnly, gameDestination(members, signedIn = false))
        assertEquals(GameDestination.Web, gameDestination(members, signedIn = true))
        // A game that is not members-only opens on the web even when signed out.
        assertEquals(GameDestination.Web, gameDestination(runner, signedIn = false))
        // A Native launch routes to the Native destination.
        assertEquals(GameDestination.Native, gameDestination(runner.copy(launch = GameLaunch.Native), signedIn = true))
        // Both the player "HTML5" and no player at all decode to a web launch.
        assertEquals(GameLaunch.Web, decodedCatalogLaunch(player = "HTML5"))
        assertEquals(GameLaunch.Web, decodedCatalogLaunch(player = null))

        // A play path is trimmed and kept when it starts with a slash; "play/x" without one falls
        // back to /games/x, and a null path with a blank id gives /games/game.
        assertEquals("/play/x", sessionPlayPath(" /play/x ", "x"))
        assertEquals("/games/x", sessionPlayPath("play/x", "x"))
        assertEquals("/games/game", sessionPlayPath(null, " "))

        // The redeem page is on the API's own site; any other host is refused.
        assertEquals(
            "http://127.0.0.1:8080/auth/web-session/redeem?code=abc",
            redeemPageUrl("http://127.0.0.1:8080/api/v1/", " /auth/web-session/redeem?code=abc"),
        )
        // A protocol-relative "//evil.example/x" and an absolute address on another host are both
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { redeemPageUrl("http://127.0.0.1:8080/api/v1/", "//evil.example/x") }
        assertThrows(IllegalArgumentException::class.java) { redeemPageUrl("http://127.0.0.1:8080/api/v1/", "https://evil.example/x") }

        // A failed page tells an unverified member apart from a game that is gone.
        assertTrue(unverifiedMemberFailure(false, "Only for Verified Members."))
        assertTrue(unverifiedMemberFailure(false, "Your account is NOT VERIFIED; it may be hidden"))
        assertFalse(unverifiedMemberFailure(true, "It may have been removed or hidden."))
        assertTrue(unverifiedMemberFailure(true, null))
        // A 404 names the game, and its wording depends on unverifiedMember; 400 means an expired
        // sign-in link, and other codes show the status in parentheses.
        assertTrue(gamePageErrorMessage(404, "Tile Flip", unverifiedMember = true).startsWith("Tile Flip is only available to Verified Members."))
        assertTrue(gamePageErrorMessage(404, "Tile Flip", unverifiedMember = false).startsWith("Tile Flip isn't available right now."))
        assertEquals("The sign-in link expired before the game opened. Tap Try Again.", gamePageErrorMessage(400, "X", false))
        assertTrue(gamePageErrorMessage(500, "X", false).contains("(500)"))
    }

    /**
     * Runs one decoded game through toCatalog and returns its launch, so only the player field
     * varies between calls.
     */
    private fun decodedCatalogLaunch(player: String?): GameLaunch =
        DecodedGames(listOf(decoded("g", player = player)), emptyList()).toCatalog("https://hub.example/api/v1/").games.single().launch

    /**
     * Builds a DecodedGame whose slug is the id, whose title is the id in upper case, which is
     * always mobile-friendly and whose ROM path is /roms/<id>.nes; each case passes only the
     * fields it checks.
     */
    private fun decoded(
        id: String,
        categoryId: String? = null,
        categoryName: String? = null,
        thumbnail: String? = null,
        playPath: String? = null,
        membersOnly: Boolean = false,
        aspect: Pair<Double, Double>? = null,
        player: String? = null,
    ) = DecodedGame(
        id = id,
        slug = id,
        title = id.uppercase(),
        categoryId = categoryId,
        categoryName = categoryName,
        thumbnail = thumbnail,
        membersOnly = membersOnly,
        mobileFriendly = true,
        aspectWidth = aspect?.first,
        aspectHeight = aspect?.second,
        player = player,
        system = null,
        playPath = playPath,
        romUrl = "/roms/$id.nes",
    )
}
