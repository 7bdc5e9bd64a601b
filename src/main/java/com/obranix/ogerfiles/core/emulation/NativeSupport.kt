package com.obranix.ogerfiles.core.emulation

import com.obranix.ogerfiles.feature.games.Game

/**
 * Decides whether a game runs in the native libretro shell or falls back to the
 * browser (EmulatorJS) player.
 *
 * The native path runs only when the client supports the system and has
 * everything it needs to boot; every other case lands on the web player with a
 * typed [WebFallbackReason].
 */
object NativeSupport {

    /**
     * @param installedCores core-ids available in this build.
     * @param preferWeb the user's per-game "play in browser instead" choice
     *   ([NativePlayPreference]).
     */
    fun decide(
        game: Game,
        installedCores: Set<String>,
        preferWeb: Boolean,
    ): NativeDecision {
        // 1. Only the EmulatorJS player is native-eligible.
        val player = game.player?.trim()?.lowercase()
        val system = EmulatorSystem.fromWire(game.system)
        // Eligible only when the normalized player is "emulatorjs" (e.g. " EmulatorJS "), or the
        // player is absent and the system is known.
        if (player != "emulatorjs" && (player != null || system == null)) {
            // A non-emulatorjs player belongs to its own path; a null-player
            // game only goes native when its system is one of ours.
            return NativeDecision.Web(WebFallbackReason.NotEmulatorGame)
        }

        // 2. No native system: a missing system label is reported generically,
        //    a reported but unsupported system is named.
        if (system == null) {
            // Reached only with player "emulatorjs", since a null player with an unknown system
            // already returned.
            val systemLabel = game.system?.trim().orEmpty()
            return if (systemLabel.isEmpty()) {
                NativeDecision.Web(WebFallbackReason.ServerMissingFields)
            } else {
                NativeDecision.Web(WebFallbackReason.UnsupportedSystem, systemLabel)
            }
        }

        // 3. Resolve the core from this client's own system map.
        val core = NativeCore.forSystem(system)
            ?: return NativeDecision.Web(WebFallbackReason.UnsupportedSystem, system.displayName)

        // 4. An http(s) ROM URL and a filename are required to boot at all.
        val romUrl = game.romUrl?.trim().orEmpty()
        val romFile = game.romFile?.trim().orEmpty()
        if (!romUrl.startsWith("http://") && !romUrl.startsWith("https://") || romFile.isEmpty()) {
            return NativeDecision.Web(WebFallbackReason.NoRom)
        }

        // 5. BIOS: usable only with an http(s) URL and a filename; the core's own
        //    BIOS filename takes precedence over the game's.
        val biosUrl = game.biosUrl?.trim()?.takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }
        // Keeps only the last path segment: "bios/x.bin" becomes "x.bin"; a trailing '/' leaves
        // nothing and so no BIOS.
        val biosFile = game.biosFile?.trim()?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
        // The BIOS is kept only when both URL and filename are usable.
        val bios = if (biosUrl != null && !biosFile.isNullOrEmpty()) biosUrl to (core.biosFileName ?: biosFile) else null
        if (core.needsBios && bios == null) {
            return NativeDecision.Web(WebFallbackReason.NoBios)
        }

        // 6. The build must actually carry this core.
        if (installedCores.isEmpty()) {
            // Checked apart from the membership test so an empty build gets its own reason.
            return NativeDecision.Web(WebFallbackReason.NoCoresInBuild)
        }
        // These checks precede the user override, so an unready title reports its blocker rather
        // than UserPrefersWeb.
        if (core.id !in installedCores) {
            return NativeDecision.Web(WebFallbackReason.CoreNotInBuild, system.displayName)
        }

        // 7. The user override: even a fully-ready title may be played in the browser.
        if (preferWeb) return NativeDecision.Web(WebFallbackReason.UserPrefersWeb)

        // A BIOS is dropped for a core that neither uses nor needs one, and the options are built
        // without it.
        val biosUsed = bios != null && (core.usesBios || core.needsBios)
        // game.core is lowercased but not trimmed; a null core gives false.
        return NativeDecision.Native(
            NativePlan(
                gameId = game.id,
                system = system,
                core = core,
                romUrl = romUrl,
                romFileName = romFile.substringAfterLast('/'),
                biosUrl = if (biosUsed) bios?.first else null,
                biosFileName = if (biosUsed) bios?.second else null,
                coreOptions = core.options(biosUsed),
                sharesWebSave = game.core?.lowercase()?.let { it in core.sramCompatibleWebCores } == true,
            ),
        )
    }
}
