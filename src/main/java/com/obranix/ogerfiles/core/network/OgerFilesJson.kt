/*
 * Supplies the app's lenient kotlinx.serialization setup.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.Json

/**
 * The app's shared JSON configuration. The server adds fields the models don't name, so unknown
 * keys are ignored; defaults are not encoded, so empty optional fields stay out of request bodies.
 */
object OgerFilesJson {
    /**
     * Each call builds a new Json instance, and only ignoreUnknownKeys is changed from the library
     * defaults.
     */
    fun create(): Json = Json { ignoreUnknownKeys = true }
}
