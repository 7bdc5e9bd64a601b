package com.obranix.ogerfiles.core.emulation

/**
 * A native launch plan: everything the native shell needs to boot a game in a
 * libretro core. Built by [NativeSupport.decide] when it returns [NativeDecision.Native].
 *
 * @param sharesWebSave True when the game's web core is listed in
 *   [NativeCore.sramCompatibleWebCores].
 */
data class NativePlan(
    val gameId: String,
    val system: EmulatorSystem,
    val core: NativeCore,
    val romUrl: String,
    val romFileName: String,
    val biosUrl: String?,
    val biosFileName: String?,
    val coreOptions: Map<String, String>,
    val sharesWebSave: Boolean,
)
