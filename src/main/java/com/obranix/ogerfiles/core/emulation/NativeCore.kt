/*
 * Describes the curated libretro cores and resolves each core's launch options. Each NativeCore
 * carries its primary system plus optional extra systems, a map of default options, and flags for
 * BIOS use and hardware rendering. The companion object builds the fixed instances, collects them
 * in a list, and looks one up by system. options() starts from a core's defaults and overrides one
 * BIOS key for the mGBA and PCSX cores only.
 */
package com.obranix.ogerfiles.core.emulation

/**
 * One curated libretro core. [id] is the core's libretro name.
 *
 * mGBA's `mgba_use_bios` and PCSX's `pcsx_rearmed_bios` are set from BIOS
 * availability in [options].
 */
data class NativeCore(
    val id: String,
    val displayName: String,
    val system: EmulatorSystem,
    val license: String,
    val sramCompatibleWebCores: Set<String>,
    val defaultOptions: Map<String, String>,
    val needsBios: Boolean = false,
    val usesBios: Boolean = false,
    val biosFileName: String? = null,
    val extraSystems: List<EmulatorSystem> = emptyList(),
    val usesHardwareRendering: Boolean = false,
) {
    /**
     * The primary system comes first, followed by extraSystems in their declared order; forSystem
     * searches this list.
     */
    val systems: List<EmulatorSystem>
        get() = listOf(system) + extraSystems

    /** Resolved option set for a launch, given whether a BIOS is staged. */
    fun options(hasBios: Boolean): Map<String, String> {
        // toMutableMap returns a new map, so writing BIOS keys here never changes the shared
        // defaultOptions of the instance.
        val resolved = defaultOptions.toMutableMap()
        // The id is compared with a string constant, so these branches only fire while MGBA and
        // PCSX stay equal to the ids given to the mgba and pcsx instances.
        if (id == MGBA) {
            // This overwrites the "OFF" placeholder in mgba's defaults; with hasBios = true the
            // result has mgba_use_bios = ON while mgba_skip_bios stays OFF.
            resolved["mgba_use_bios"] = if (hasBios) "ON" else "OFF"
        }
        // PCSX falls back to its HLE BIOS when none is staged.
        if (id == PCSX) {
            // pcsx's defaults have no pcsx_rearmed_bios key, so this adds it rather than replacing
            // it.
            resolved["pcsx_rearmed_bios"] = if (hasBios) "auto" else "HLE"
        }
        // For supafaust, fceumm, mupen and gambatte, the result is an unchanged copy of the
        // defaults whatever hasBios is.
        return resolved
    }

    /**
     * Companion properties initialise in textual order, so every instance must be declared above
     * `all`, or the list would capture nulls.
     */
    companion object {
        private const val MGBA = "mgba_libretro"
        private const val PCSX = "pcsx_rearmed_libretro"

    /**
     * Used for SNES.
     */
    val supafaust = NativeCore(
        id = "mednafen_supafaust_libretro",
        displayName = "Supafaust",
        system = EmulatorSystem.SNES,
        license = "GPL-2.0-or-later",
        sramCompatibleWebCores = setOf("snes9x", "bsnes"),
        defaultOptions = mapOf(
            "supafaust_renderer" to "mt",
            "supafaust_pixel_format" to "rgb565",
            "supafaust_audio_rate" to "48000",
            "supafaust_run_ahead" to "disabled",
            "supafaust_thread_affinity_emu" to "0x0",
            "supafaust_thread_affinity_ppu" to "0x0",
        ),
    )

    /**
     * Used for NES.
     */
    val fceumm = NativeCore(
        id = "fceumm_libretro",
        displayName = "FCEUmm",
        system = EmulatorSystem.NES,
        license = "GPL-2.0-or-later",
        sramCompatibleWebCores = setOf("fceumm"),
        defaultOptions = mapOf(
            "fceumm_sndquality" to "Low",
        ),
    )

    /**
     * usesBios is true but no biosFileName is set, unlike mgba.
     */
    val pcsx = NativeCore(
        id = "pcsx_rearmed_libretro",
        displayName = "PCSX ReARMed",
        system = EmulatorSystem.PSX,
        license = "GPL-2.0-or-later",
        sramCompatibleWebCores = setOf("pcsx_rearmed"),
        usesBios = true,
        defaultOptions = mapOf(
            "pcsx_rearmed_drc" to "disabled",
            "pcsx_rearmed_memcard1" to "libretro",
            "pcsx_rearmed_memcard2" to "none",
            "pcsx_rearmed_show_bios_bootlogo" to "disabled",
            "pcsx_rearmed_region" to "auto",
            "pcsx_rearmed_frameskip_type" to "disabled",
            "pcsx_rearmed_spu_interpolation" to "simple",
            "pcsx_rearmed_dithering" to "enabled",
        ),
    )

    /**
     * This is the only instance that sets usesHardwareRendering to true.
     */
    val mupen = NativeCore(
        id = "mupen64plus_next_libretro",
        displayName = "Mupen64Plus-Next",
        system = EmulatorSystem.N64,
        license = "GPL-2.0-or-later",
        sramCompatibleWebCores = setOf("mupen64plus_next", "parallel_n64"),
        usesHardwareRendering = true,
        defaultOptions = mapOf(
            "mupen64plus-cpucore" to "cached_interpreter",
            "mupen64plus-rdp-plugin" to "gliden64",
            "mupen64plus-rsp-plugin" to "hle",
            "mupen64plus-ThreadedRenderer" to "False",
            "mupen64plus-43screensize" to "640x480",
            "mupen64plus-aspect" to "4:3",
            "mupen64plus-EnableNativeResFactor" to "0",
            "mupen64plus-MultiSampling" to "0",
            "mupen64plus-BilinearMode" to "standard",
            "mupen64plus-EnableFBEmulation" to "True",
            "mupen64plus-EnableCopyColorToRDRAM" to "Async",
            "mupen64plus-FrameDuping" to "True",
            "mupen64plus-pak1" to "memory",
        ),
    )

    /**
     * This is the only instance with extraSystems, so forSystem returns it for both GB and GBC.
     */
    val gambatte = NativeCore(
        id = "gambatte_libretro",
        displayName = "Gambatte",
        system = EmulatorSystem.GB,
        license = "GPL-2.0-only",
        sramCompatibleWebCores = setOf("gambatte"),
        extraSystems = listOf(EmulatorSystem.GBC),
        defaultOptions = mapOf(
            "gambatte_gb_bootloader" to "disabled",
            "gambatte_gb_hwmode" to "Auto",
            "gambatte_audio_resampler" to "cc",
        ),
    )

    /**
     * This is the only instance that names a biosFileName.
     */
    val mgba = NativeCore(
        id = "mgba_libretro",
        displayName = "mGBA",
        system = EmulatorSystem.GBA,
        license = "MPL-2.0",
        sramCompatibleWebCores = setOf("mgba"),
        usesBios = true,
        biosFileName = "gba_bios.bin",
        defaultOptions = mapOf(
            "mgba_use_bios" to "OFF", // replaced by options(hasBios)
            "mgba_skip_bios" to "OFF",
            "mgba_idle_optimization" to "Remove Known",
            "mgba_frameskip" to "disabled",
            "mgba_sgb_borders" to "OFF",
        ),
    )

    /** The curated cores. */
    val all = listOf(supafaust, fceumm, pcsx, mupen, gambatte, mgba)

    /** The first core that covers [system], or null. */
    fun forSystem(system: EmulatorSystem): NativeCore? =
        all.firstOrNull { system in it.systems }
    }
}
