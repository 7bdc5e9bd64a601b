/*
 * Abstracts reading and writing a game's save bytes, reporting outcomes with the result types
 * defined in CloudSaves.
 */
package com.obranix.ogerfiles.core.emulation

interface CloudSaveTransfer {
    fun fetchSav(gameId: String): CloudSaves.Fetched
    fun storeSav(gameId: String, data: ByteArray): CloudSaves.Stored
}
