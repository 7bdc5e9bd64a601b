/*
 * Reads JSON fields tolerantly. lenientPrimitive picks the first usable key among several aliases,
 * and the typed readers coerce that primitive to text, a whole number or a flag. They return null
 * when coercion fails.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// First of the given keys holding a primitive that is neither JSON null nor the text "null".
fun JsonObject.lenientPrimitive(vararg names: String): JsonPrimitive? =
    names.firstNotNullOfOrNull { name ->
        (this[name] as? JsonPrimitive)
            ?.takeIf { it.isString || it.contentOrNull != null }
            ?.takeIf { it.contentOrNull != "null" }
    }

/**
 * Whole doubles lose their fraction, so 3.0 becomes "3" while 2.5 stays "2.5". Booleans become
 * "true" or "false", and an empty string gives null.
 */
fun JsonObject.lenientText(vararg names: String): String? =
    lenientPrimitive(*names)?.let { primitive ->
        primitive.longOrNull?.toString()
            ?: primitive.booleanOrNull?.toString()
            ?: primitive.doubleOrNull?.let { number ->
                if (number % 1.0 == 0.0 && number.isFinite()) number.toLong().toString() else number.toString()
            }
            ?: primitive.contentOrNull?.takeIf { it.isNotEmpty() }
    }

/**
 * 7, 7.0 and " 7 " all give 7. 7.5, an infinite value or non-numeric text give null.
 */
fun JsonObject.lenientNumber(vararg names: String): Long? =
    lenientPrimitive(*names)?.let { primitive ->
        primitive.longOrNull
            ?: primitive.doubleOrNull?.takeIf { it % 1.0 == 0.0 && it.isFinite() }?.toLong()
            ?: primitive.contentOrNull?.trim()?.toLongOrNull()
    }

/**
 * Any nonzero integer is true, so 2 gives true. Text is matched case-insensitively after trimming:
 * empty text means false and unrecognised words give null.
 */
fun JsonObject.lenientFlag(vararg names: String): Boolean? =
    lenientPrimitive(*names)?.let { primitive ->
        primitive.booleanOrNull
            ?: primitive.longOrNull?.let { it != 0L }
            ?: primitive.contentOrNull?.trim()?.lowercase()?.let { value ->
                when (value) {
                    "1", "true", "yes", "on" -> true
                    "0", "false", "no", "off", "" -> false
                    else -> null
                }
            }
    }

/**
 * Takes a single key and returns an empty list when it is missing or not an array. Nested arrays
 * and objects are skipped.
 */
fun JsonObject.lenientStringList(name: String): List<String> =
    (this[name] as? JsonArray)?.mapNotNull { element ->
        val primitive = element as? JsonPrimitive ?: return@mapNotNull null
        // Integers are printed via toString, other primitives keep their raw content, and JSON
        // null yields null so it is dropped.
        primitive.longOrNull?.toString() ?: primitive.contentOrNull
    }.orEmpty()
