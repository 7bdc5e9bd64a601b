/*
 * Turns a loosely shaped JSON game catalog into DecodedGames, accepting several key spellings for
 * each field. decodeGames finds the root object, collects the declared categories, decodes each
 * game entry with decodeGame, then adds categories that games reference but the list lacks. Field
 * reads go through text and child, which take the first key present in the order given, and
 * flexibleString, which turns primitives or nested objects into trimmed non-empty text. Bad game
 * entries are dropped one by one, but malformed JSON still throws from parseToJsonElement.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Example: the payload [{"id":"a"}] is wrapped as {"games":[...]}, while {"data":{"games":[...]}}
 * unwraps to the inner object. A scalar root gives a null rootObject and so an empty result.
 */
fun decodeGames(payload: String, json: Json = OgerFilesJson.create()): DecodedGames {
    val root = json.parseToJsonElement(payload)
    // A bare array is treated as the game list; an object without games/categories may wrap them in "data".
    val rootObject = (
        root as? JsonObject
            ?: (root as? JsonArray)?.let { JsonObject(mapOf("games" to it)) }
        )?.let { obj ->
        if (obj["games"] != null || obj["categories"] != null) {
            obj
        } else {
            (obj["data"] as? JsonObject) ?: obj
        }
    }
    // The insertion-ordered map keeps categories in declaration order, and putIfAbsent makes the
    // first entry with a given id win over later duplicates.
    val categories = linkedMapOf<String, DecodedCategory>()
    rootObject?.get("categories")?.let(::decodeCategories)?.forEach { categories.putIfAbsent(it.id, it) }
    // A "games" value that is not an array yields an empty list rather than an error.
    val gameElements = (rootObject?.get("games") ?: root as? JsonArray)?.let { element ->
        when (element) {
            is JsonArray -> element
            else -> null
        }
    } ?: JsonArray(emptyList())

    // Entries that are not objects, lack an id or slug, or throw while decoding become null and
    // are skipped.
    val games = gameElements.mapNotNull(::decodeGame)
    // Categories referenced only by games are added unless a case-insensitive match already exists.
    games.forEach { game ->
        val categoryId = game.categoryId ?: return@forEach
        // A game category "Action" adds nothing when "action" was already declared. The name falls
        // back to the id when the game carried no name.
        if (categories.keys.none { it.equals(categoryId, ignoreCase = true) }) {
            categories.putIfAbsent(
                categoryId,
                DecodedCategory(categoryId, game.categoryName ?: categoryId),
            )
        }
    }

    return DecodedGames(games = games, categories = categories.values.toList())
}

/**
 * Accepts "W:H" with finite positive numbers, so " 16 : 9 " gives 16.0 to 9.0, while "16:0",
 * "4:3:1" and "wide" give null.
 */
fun parseAspect(raw: String?): Pair<Double, Double>? {
    if (raw.isNullOrBlank()) return null
    val parts = raw.trim().split(':')
    if (parts.size != 2) return null
    val width = parts[0].trim().toDoubleOrNull() ?: return null
    val height = parts[1].trim().toDoubleOrNull() ?: return null
    // NaN passes the <= 0 test, so the isFinite checks are what reject "NaN:1" and "Infinity:1".
    if (width <= 0.0 || height <= 0.0 || !width.isFinite() || !height.isFinite()) return null
    return width to height
}

/**
 * A string entry serves as both id and name. Object entries need an id, slug or name and are
 * dropped otherwise.
 */
private fun decodeCategories(element: JsonElement): List<DecodedCategory> {
    val array = element as? JsonArray ?: return emptyList()
    return array.mapNotNull { entry ->
        when (entry) {
            is JsonPrimitive -> entry.flexibleString()?.let { DecodedCategory(it, it) }
            is JsonObject -> {
                val id = entry.text("id", "slug", "name") ?: return@mapNotNull null
                DecodedCategory(id, entry.text("name", "title", "label") ?: id)
            }
            else -> null
        }
    }
}

private fun decodeGame(element: JsonElement): DecodedGame? {
    val game = element as? JsonObject ?: return null
    // Any runtime failure in a field read skips only this entry.
    return try {
        val id = game.text("id", "slug") ?: return null
        // Slug prefers "slug" and title falls back to slug, so {"id":"x"} yields slug "x" and
        // title "x".
        val slug = game.text("slug", "id") ?: id
        val title = game.text("title", "name", "label") ?: slug
        val category = game.readCategory()
        val aspect = parseAspect(game.aspectText())
        val categoryId = category?.first
        val categoryName = category?.second
        val thumbnailUrl = game.text("thumbnail", "thumbnail_url", "thumb", "image", "cover", "poster")
        val membersOnly = game.child("members_only", "membersOnly", "member_only").membersOnly()
        val mobileFriendly = game.child("mobile_friendly", "mobileFriendly").mobileFriendly()
        // The player field uses "type" only when it is not a generic word such as "rom". The
        // system field falls back to core, so a lone "core" fills both fields.
        DecodedGame(
            id = id,
            slug = slug,
            title = title,
            categoryId = categoryId,
            categoryName = categoryName,
            thumbnail = thumbnailUrl,
            membersOnly = membersOnly,
            mobileFriendly = mobileFriendly,
            aspectWidth = aspect?.first,
            aspectHeight = aspect?.second,
            player = game.text("player", "engine", "runner", "emulator")
                ?: game.text("type")?.takeUnless { it.isGenericType() },
            system = game.text("system", "console", "platform") ?: game.text("core"),
            playPath = game.text("play_path", "playPath"),
            core = game.text("core"),
            romUrl = game.text("rom_url", "romUrl"),
            romFile = game.text("rom_file", "romFile"),
            biosUrl = game.text("bios_url", "biosUrl"),
            biosFile = game.text("bios_file", "biosFile"),
        )
    } catch (e: RuntimeException) {
        null
    }
}

private fun JsonObject.readCategory(): Pair<String, String?>? {
    // A nested object yields its id and optional name, and a primitive yields only an id.
    return when (val element = child("category", "category_id", "category_slug", "categoryId")) {
        is JsonObject -> {
            val id = element.text("id", "slug", "name") ?: return null
            id to element.text("name", "title", "label")
        }
        null -> null
        else -> element.flexibleString()?.let { it to null }
    }
}

/**
 * A key holding JSON null still counts as present and stops the search.
 */
private fun JsonObject.child(vararg names: String): JsonElement? = names.firstNotNullOfOrNull { name -> this[name] }

/**
 * Unlike child, keys whose value flattens to null are skipped, so {"id":null,"slug":"s"} reads
 * "s".
 */
private fun JsonObject.text(vararg names: String): String? =
    names.firstNotNullOfOrNull { name -> this[name]?.flexibleString() }?.takeIf(String::isNotBlank)

private fun JsonElement.flexibleString(): String? =
    when (val element = this) {
        // JsonNull is matched first because it is also a JsonPrimitive, whose content would
        // otherwise be the text "null".
        JsonNull -> null
        is JsonPrimitive -> element.content.trim().takeIf(String::isNotEmpty)
        is JsonObject -> element.text("id", "slug", "name", "title")
        else -> null
    }

/**
 * Defaults to true. Only a primitive reading "false" or "0", ignoring case and surrounding spaces,
 * turns it off, so a missing key, null, an array or an object all count as friendly.
 */
private fun JsonElement?.mobileFriendly(): Boolean = when (this) {
    is JsonNull, null -> true
    is JsonPrimitive -> when (content.trim().lowercase()) {
        "false", "0" -> false
        else -> true
    }
    else -> true
}

/**
 * The opposite default applies here: only "true" or "1" mark a game as members-only.
 */
private fun JsonElement?.membersOnly(): Boolean = when (this) {
    is JsonPrimitive -> when (content.trim().lowercase()) {
        "true", "1" -> true
        else -> false
    }
    else -> false
}

private fun String.isGenericType(): Boolean =
    when (trim().lowercase()) {
        "rom", "file", "game", "title" -> true
        else -> false
    }

private fun JsonObject.aspectText(): String? {
    // Only a JSON string is accepted, so a numeric aspect such as 1.5 is ignored.
    val value = this["aspect"] as? JsonPrimitive ?: return null
    return if (value.isString) value.content else null
}
