/*
 * Loads the games catalog on the IO dispatcher by fetching, decoding, then converting it with the
 * API base URL.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.network.GamesApi
import com.obranix.ogerfiles.core.network.decodeGames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GamesRepository(private val api: GamesApi, private val apiBaseUrl: String) {
    suspend fun load(): GamesCatalog = withContext(Dispatchers.IO) {
        // Any failure in these steps propagates to the caller.
        decodeGames(api.games().string()).toCatalog(apiBaseUrl)
    }
}
