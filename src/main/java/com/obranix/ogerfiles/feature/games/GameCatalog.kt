package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.network.DecodedGames
import java.net.URLEncoder

/** Players that open in the in-view web player. */
private val WEB_PLAYERS = setOf(
    "emulatorjs",
    "emulator-js",
    "",
    "ruffle",
    "custom",
    "custom-port",
    "custom_port",
    "customport",
    "html",
    "html5",
    "web",
    "flash",
)

/** Systems that launch on the on-device emulator. */
private val NATIVE_SYSTEMS = setOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
)

/**
 * Decides how a game opens.
 *
 * Precedence:
 * 1. EmulatorJS player with a native system -> on-device.
 * 2. Any known web player -> in-view web.
 * 3. Native system without a web player -> on-device.
 * 4. Player value that names a native system -> on-device.
 * 5. Anything else -> in-view web.
 */
fun launchMode(player: String?, system: String?): GameLaunch {
    val p = player?.trim()?.lowercase()
    val s = system?.trim()?.lowercase()
    val nativeSystem = s != null && s in NATIVE_SYSTEMS

    return when {
        // 1. EmulatorJS player, but only for systems we can run on-device.
        p == "emulatorjs" && nativeSystem -> GameLaunch.Native

        // 2. In-view web for every other known web player.
        p != null && p in WEB_PLAYERS -> GameLaunch.Web

        // 3./4. No web player, but the system is natively supported.
        nativeSystem -> GameLaunch.Native
        p != null && p in NATIVE_SYSTEMS -> GameLaunch.Native

        // 5. Default: load in view.
        else -> GameLaunch.Web
    }
}

/**
 * Maps decoded games into an order-preserving [Game] catalog with
 * absolute artwork URLs and a precomputed [Game.launch] for each title.
 * When no categories are sent, they are derived from the games.
 */
fun DecodedGames.toCatalog(apiBaseUrl: String): GamesCatalog {
    val gameCategories =
        categories.map { GameCategory(id = it.id, name = it.name) }
            .ifEmpty {
                games.mapNotNull { game ->
                    val id = game.categoryId ?: return@mapNotNull null
                    GameCategory(id = id, name = game.categoryName ?: id)
                }.distinctBy { it.id }
            }

    val categoryById = gameCategories.associateBy { it.id.lowercase() }
    val categoryByName = gameCategories.associateBy { it.name.lowercase() }

    val mappedGames = games.map { game ->
        var resolvedCategoryId = game.categoryId
        if (resolvedCategoryId != null) {
            val normalizedId = resolvedCategoryId.lowercase()
            if (categoryById.containsKey(normalizedId)) {
                resolvedCategoryId = categoryById.getValue(normalizedId).id
            } else if (categoryByName.containsKey(normalizedId)) {
                resolvedCategoryId = categoryByName.getValue(normalizedId).id
            } else {
                game.categoryName?.lowercase()?.let { normalizedName ->
                    if (categoryByName.containsKey(normalizedName)) {
                        resolvedCategoryId = categoryByName.getValue(normalizedName).id
                    }
                }
            }
        }

        Game(
            id = game.id,
            slug = game.slug,
            title = game.title,
            categoryId = resolvedCategoryId,
            thumbnailUrl = resolveSiteUrl(apiBaseUrl, game.thumbnail),
            membersOnly = game.membersOnly,
            mobileFriendly = game.mobileFriendly,
            // Carry the source aspect ratio through when both dimensions are known.
            aspect =
                if (game.aspectWidth != null && game.aspectHeight != null) {
                    AspectRatio(game.aspectWidth, game.aspectHeight)
                } else {
                    null
                },
            launch = launchMode(game.player, game.system),
            playPath = sessionPlayPath(
                playPath = game.playPath,
                id = game.id,
            ),
            system = game.system,
            player = game.player,
            core = game.core,
            romUrl = resolveSiteUrl(apiBaseUrl, game.romUrl),
            romFile = game.romFile,
            biosUrl = resolveSiteUrl(apiBaseUrl, game.biosUrl),
            biosFile = game.biosFile,
        )
    }

    return GamesCatalog(games = mappedGames, categories = gameCategories)
}

/**
 * Resolves where tapping [game] should route: members-only titles need a
 * signed-in user, otherwise [Game.launch] picks native or web.
 */
fun gameDestination(game: Game, signedIn: Boolean): GameDestination = when {
    game.membersOnly && !signedIn -> GameDestination.MembersOnly
    game.launch == GameLaunch.Native -> GameDestination.Native
    else -> GameDestination.Web
}

/**
 * Resolves [raw] against the site origin of [apiBaseUrl]. Absolute http(s)
 * URLs pass through unchanged; blank input gives null.
 */
fun resolveSiteUrl(apiBaseUrl: String, raw: String?): String? {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) return trimmed

    val origin = siteOrigin(apiBaseUrl)
    return if (trimmed.startsWith("/")) "$origin$trimmed" else "$origin/$trimmed"
}

/**
 * Returns the API's site-root-relative play path when it is one, otherwise
 * `/games/{id}` with the id path-encoded.
 */
fun sessionPlayPath(playPath: String?, id: String): String {
    val fromApi = playPath?.trim().orEmpty()
    if (fromApi.startsWith("/") && !fromApi.startsWith("//") && !fromApi.contains("://")) {
        return fromApi
    }

    val gameId = id.trim().ifEmpty { "game" }
    return "/games/${encodePath(gameId)}"
}

private fun encodePath(path: String): String =
    path.split(*charArrayOf()).joinToString("/") { segment ->
        URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
    }

/** Strips everything from the first `/api/` segment to get the site origin. */
fun siteOrigin(apiBaseUrl: String): String {
    val trimmed = apiBaseUrl.trim().trimEnd(*charArrayOf())
    val apiIndex = trimmed.indexOf("/api/")
    return if (apiIndex >= 0) trimmed.substring(0, apiIndex) else trimmed
}

/**
 * Filters [games] by category and case-insensitive title/slug substring. When
 * [mobileFriendlyOnly] is true, also drops titles not flagged mobile-friendly
 * and reports how many were hidden.
 */
fun filterGames(
    games: List<Game>,
    query: String,
    categoryId: String?,
    mobileFriendlyOnly: Boolean,
): FilteredGames {
    val normalizedQuery = query.trim()
    val searched = games.filter { game ->
        val categoryMatches = categoryId == null || game.categoryId == categoryId
        val queryMatches =
            normalizedQuery.isEmpty() ||
                game.title.contains(normalizedQuery, ignoreCase = true) ||
                game.slug.contains(normalizedQuery, ignoreCase = true)
        categoryMatches && queryMatches
    }
    if (!mobileFriendlyOnly) {
        return FilteredGames(visible = searched, hiddenCount = 0)
    }
    val mobileReady = searched.filter { it.mobileFriendly }
    return FilteredGames(
        visible = mobileReady,
        hiddenCount = searched.size - mobileReady.size,
    )
}

/**
 * Label for the number of games hidden by the mobile-friendly filter.
 */
fun hiddenGamesLabel(count: Int): String =
    if (count == 1) {
        "1 game hidden"
    } else {
        "$count games hidden"
    }
