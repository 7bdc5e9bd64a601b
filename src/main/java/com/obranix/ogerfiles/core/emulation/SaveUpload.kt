package com.obranix.ogerfiles.core.emulation

import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * The guarded save upload. Each step passes through [SaveSync]'s decisions so it does not
 * overwrite newer progress in the cloud.
 */
class SaveUpload(
    private val cloud: CloudSaveTransfer,
    private val hasSession: () -> Boolean,
    private val clock: () -> Instant = { Instant.now() },
) {
    // One attempt at the upload; attempt counts from zero and decides through SaveUploadPolicy
    // whether a transient error becomes Retry or Failure.
    fun perform(
        saveFile: File,
        syncFile: File,
        gameId: String,
        hadSaveFile: Boolean,
        attempt: Int,
    ): SaveUploadResult {
        // With no cloud id for this game the attempt fails before any session check or cloud call.
        val cloudId = cloudSaveId(gameId) ?: return SaveUploadResult.Failure
        if (!hasSession()) return SaveUploadResult.Failure
        return try {
            // A missing save file ends the attempt as Failure, not LocalOnly.
            if (!saveFile.isFile) return SaveUploadResult.Failure
            val localBytes = saveFile.readBytes()
            val localRecord = SyncRecord.read(syncFile)
            // A blank save with nothing synced and no save file the game made is nothing worth sending.
            if (SaveSync.isBlank(localBytes) && localRecord.baseHash == null && !hadSaveFile) {
                return SaveUploadResult.Finished(SaveUploadFinish.LocalOnly)
            }
            val localHash = SaveHash.of(localBytes)
            val remote: CloudSaves.Remote?
            val remoteHash: String?
            when (val fetched = cloud.fetchSav(cloudId)) {
                is CloudSaves.Fetched.None -> {
                    remote = null
                    remoteHash = null
                }
                is CloudSaves.Fetched.Present -> {
                    remote = fetched.remote
                    // Hashing the fetched data lets uploadDecision compare content with the local
                    // save and the synced base.
                    remoteHash = SaveHash.of(remote.data)
                }
                is CloudSaves.Fetched.Http ->
                    return fromPolicy(SaveUploadPolicy.fromHttp(fetched.code, attempt))
                CloudSaves.Fetched.Network -> return fromPolicy(SaveUploadPolicy.fromNetwork(attempt))
            }

            // On Skip or Conflict the sync record stays unchanged, so a later attempt still
            // compares against the same base hash.
            when (val decision = SaveSync.uploadDecision(localHash, localRecord.baseHash, remoteHash, remote?.modified)) {
                SaveSync.UploadDecision.Skip -> SaveUploadResult.Finished(SaveUploadFinish.Current)
                is SaveSync.UploadDecision.Conflict -> SaveUploadResult.Finished(SaveUploadFinish.LocalOnly)
                SaveSync.UploadDecision.Upload -> when (val stored = cloud.storeSav(cloudId, localBytes)) {
                    is CloudSaves.Stored.Saved -> {
                        // Record the synced anchor only once the cloud actually stored the save.
                        SyncRecord(localHash, stored.modified, clock()).let { writeStableSave(syncFile, it.encode().encodeToByteArray()) }
                        SaveUploadResult.Finished(SaveUploadFinish.Uploaded)
                    }
                    is CloudSaves.Stored.Http ->
                        fromPolicy(SaveUploadPolicy.fromHttp(stored.code, attempt))
                    CloudSaves.Stored.Network -> fromPolicy(SaveUploadPolicy.fromNetwork(attempt))
                }
            }
        } catch (e: IOException) {
            fromPolicy(SaveUploadPolicy.fromNetwork(attempt))
        }
    }

    private fun fromPolicy(outcome: SaveUploadPolicy.Outcome): SaveUploadResult = when (outcome) {
        SaveUploadPolicy.Outcome.Success -> SaveUploadResult.Failure
        SaveUploadPolicy.Outcome.Retry -> SaveUploadResult.Retry
        SaveUploadPolicy.Outcome.Failure -> SaveUploadResult.Failure
    }
}

/**
 * Write [bytes] to a `.part` file beside [file] and rename it over [file], so a reader never sees a
 * half-written file; falls back to writing [file] directly if the rename fails. Returns whether [file]
 * already existed.
 */
fun writeStableSave(file: File, bytes: ByteArray): Boolean {
    // Checked before writing, so the result reflects the file as it was before this call.
    val replaced = file.isFile
    val dir = file.parentFile
    // A path with no parent directory is written in place, without a staged file.
    if (dir == null) {
        file.writeBytes(bytes)
        return replaced
    }
    if (!dir.isDirectory) dir.mkdirs()
    val staged = File(dir, "${file.name}.part")
    staged.writeBytes(bytes)
    // The direct-write fallback gives up the never-half-written guarantee for this call.
    if (!staged.renameTo(file)) {
        file.writeBytes(bytes)
        staged.delete()
    }
    return replaced
}
