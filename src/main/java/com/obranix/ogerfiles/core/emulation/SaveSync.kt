package com.obranix.ogerfiles.core.emulation

import java.time.Instant

object SaveSync {
    /** A recorded version: what it hashes to and when it last changed. */
    data class Snapshot(val hash: String, val modified: Instant?)

    /** What the server has for the slot, as far as the sync client could tell. */
    sealed class Server {
        data object Unreachable : Server()
        data object None : Server()
        data class Present(val snapshot: Snapshot) : Server()
    }

    /** What to do on Launch. */
    sealed class LaunchDecision {
        data object UseServer : LaunchDecision()
        data class UseLocal(val upload: Boolean) : LaunchDecision()
        data class Conflict(val local: Snapshot, val server: Snapshot) : LaunchDecision()
        data object StartFresh : LaunchDecision()
        data object InSync : LaunchDecision()
    }

    /**
     * baseHash is the hash both sides held after the last sync. Without it, differing hashes
     * always end as Conflict.
     */
    fun launchDecision(local: Snapshot?, server: Server, baseHash: String?): LaunchDecision =
        when (server) {
            is Server.Unreachable -> if (local == null) LaunchDecision.StartFresh else LaunchDecision.UseLocal(upload = false)
            is Server.None -> if (local == null) LaunchDecision.StartFresh else LaunchDecision.UseLocal(upload = true)
            is Server.Present -> {
                val remote = server.snapshot
                when {
                    // Nothing local, so the server copy wins.
                    local == null -> LaunchDecision.UseServer
                    local.hash == remote.hash -> LaunchDecision.InSync
                    // Only the server moved since the base.
                    baseHash != null && local.hash == baseHash -> LaunchDecision.UseServer
                    // Only the local save moved since the base.
                    baseHash != null && remote.hash == baseHash -> LaunchDecision.UseLocal(upload = true)
                    else -> LaunchDecision.Conflict(local, remote)
                }
            }
        }

    /** What to do when pushing the current save. */
    sealed class UploadDecision {
        data object Upload : UploadDecision()
        data class Conflict(val serverModified: Instant?) : UploadDecision()
        data object Skip : UploadDecision()
    }

    fun uploadDecision(
        currentHash: String,
        baseHash: String?,
        serverHash: String?,
        serverModified: Instant?,
    ): UploadDecision = when {
        // Unchanged since the last sync, so there is nothing to push.
        currentHash == baseHash -> UploadDecision.Skip
        serverHash == currentHash -> UploadDecision.Skip
        // The server moved away from the base. A null base with any server hash counts as a
        // conflict.
        serverHash != null && serverHash != baseHash -> UploadDecision.Conflict(serverModified)
        else -> UploadDecision.Upload
    }

    /** Empty, all 0xFF or all 0x00 (leading byte decides). */
    fun isBlank(data: ByteArray): Boolean =
        data.isEmpty() || data.all { it == data[0] } && (data[0] == 0xFF.toByte() || data[0] == 0x00.toByte())

    /** Conform data to a fixed save size: pad short blobs with 0xFF, truncate long ones. */
    fun fit(data: ByteArray, size: Int): ByteArray = when {
        // Returns the same array, not a copy.
        data.size == size -> data
        data.size > size -> data.copyOf(size)
        else -> data + ByteArray(size - data.size) { 0xFF.toByte() }
    }
}
