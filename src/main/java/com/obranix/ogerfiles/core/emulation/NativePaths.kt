package com.obranix.ogerfiles.core.emulation

import java.io.File

/**
 * Per-game filesystem layout for the native libretro pipeline.
 *
 * All paths live under `<filesDir>/native/`.
 *
 * Layout per game:
 * ```
 * native/<gameId>/sav          core save-RAM
 * native/<gameId>/auto.state   autosave savestate
 * native/<gameId>/slot<N>.state manual savestates
 * native/<gameId>/backups/     save backups
 * native/<gameId>/sync.txt     cloud-sync record
 * native/<gameId>/system/      BIOS directory
 * native/roms/<gameId>/        ROM directory
 * ```
 */
class NativePaths(filesDir: File) {

    private val root = File(filesDir, "native")

    /** Per-game directory, named by the sanitized game id. */
    fun gameDir(gameId: String): File = File(root, safeId(gameId))

    /** Core save-RAM file. */
    fun saveFile(gameId: String): File = File(gameDir(gameId), "sav")

    /** Autosave savestate. */
    fun autoState(gameId: String): File = File(gameDir(gameId), "auto.state")

    /** Manual savestate slot. */
    fun stateSlot(gameId: String, slot: Int): File = File(gameDir(gameId), "slot$slot.state")

    /** Save backups directory. */
    fun backupDir(gameId: String): File = File(gameDir(gameId), "backups")

    /** Device-local cloud-sync record. */
    fun syncRecord(gameId: String): File = File(gameDir(gameId), "sync.txt")

    /** BIOS directory for the core. */
    fun systemDir(gameId: String): File = File(gameDir(gameId), "system")

    /** ROM directory for the game. */
    fun romDir(gameId: String): File = File(root, "roms/${safeId(gameId)}")

    /** Creates the per-game dirs the core will write into. Idempotent. */
    fun prepare(gameId: String) {
        // mkdirs also creates missing parents and returns false for a directory that already
        // exists; results are ignored, so repeat calls are harmless.
        gameDir(gameId).mkdirs()
        systemDir(gameId).mkdirs()
        backupDir(gameId).mkdirs()
        romDir(gameId).mkdirs()
    }

    companion object {
        /**
         * Ids of 1 to 80 letters, digits, '_' or '-' pass unchanged; anything else (empty, spaces,
         * dots, slashes) becomes 'g' plus the hex hash, so no id can leave root.
         */
        private val SAFE = Regex("[a-zA-Z0-9_-]{1,80}")

        /** Keeps a trimmed id that is already path-safe; otherwise maps it to a hex hash of the id. */
        fun safeId(gameId: String): String =
            gameId.trim().let { if (SAFE.matches(it)) it else "g${it.hashCode().toUInt().toString(16)}" }
    }
}
