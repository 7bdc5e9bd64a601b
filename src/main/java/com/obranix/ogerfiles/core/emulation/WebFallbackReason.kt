package com.obranix.ogerfiles.core.emulation

/**
 * Why a game can only be played in the website player. Each reason carries a
 * user-visible [message] explaining the fallback.
 */
enum class WebFallbackReason {
    /** Not an emulator-backed game — always the website player. */
    NotEmulatorGame,

    /** The server is missing the system/ROM fields that make a game natively playable. */
    ServerMissingFields,

    /** The system names no system with a native core. */
    UnsupportedSystem,

    /** The game has no ROM file on the server. */
    NoRom,

    /** The system needs BIOS files the server doesn't provide. */
    NoBios,

    /** This build ships no native cores. */
    NoCoresInBuild,

    /** This system's core isn't among the build's cores. */
    CoreNotInBuild,

    /** The user turned native play off for this game. */
    UserPrefersWeb;

    /**
     * A clear explanation of why this game runs in the website player.
     * [detail] adds context where a case has a natural subject (the system name).
     */
    fun message(detail: String = ""): String = when (this) {
        // Only UnsupportedSystem and CoreNotInBuild put detail into their text; every other case
        // ignores it, so callers can omit it there.
        NotEmulatorGame ->
            "This game runs in the website's own player."

        ServerMissingFields ->
            "The server didn't send this game's emulator details " +
                "(system and ROM), so it plays in the browser."

        UnsupportedSystem ->
            "No native core for this system ($detail) yet, so it plays in the browser."

        NoRom ->
            "This game has no ROM file on the server, so it can only play in the browser."

        NoBios ->
            "This game needs a BIOS file that the server doesn't provide, " +
                "so it plays in the browser."

        NoCoresInBuild ->
            "Native cores aren't in this build, so games play in the browser."

        CoreNotInBuild ->
            "No native core for this system ($detail) in this build, so this game plays in the browser."

        // This text names the Play natively action, so it must stay in step with that control's
        // label.
        UserPrefersWeb ->
            "Native play is off for this game. Tap Play natively to switch back."
    }
}
