package com.obranix.ogerfiles.feature.about

/**
 * License metadata for the bundled emulator cores and other third-party
 * components. Licenses are given per entry as SPDX ids, since they differ.
 */
object CoreLicenses {

    /** Emulator cores; mGBA is "MPL-2.0" while the rest are GPL-2.0-or-later / GPL-2.0-only. */
    val cores: List<CoreLicense> = listOf(
        CoreLicense(
            id = "mednafen_supafaust_libretro",
            name = "Supafaust",
            system = "SNES",
            license = "GPL-2.0-or-later",
            upstream = "https://github.com/libretro/supafaust",
        ),
        CoreLicense(
            id = "fceumm_libretro",
            name = "FCEUmm",
            system = "NES",
            license = "GPL-2.0-or-later",
            upstream = "https://github.com/libretro/libretro-fceumm",
        ),
        CoreLicense(
            id = "pcsx_rearmed_libretro",
            name = "PCSX ReARMed",
            system = "PlayStation",
            license = "GPL-2.0-or-later",
            upstream = "https://github.com/libretro/pcsx_rearmed",
        ),
        CoreLicense(
            id = "mupen64plus_next_libretro",
            name = "Mupen64Plus-Next",
            system = "Nintendo 64",
            license = "GPL-2.0-or-later",
            upstream = "https://github.com/libretro/mupen64plus-libretro-nx",
        ),
        CoreLicense(
            id = "gambatte_libretro",
            name = "Gambatte",
            system = "Game Boy / Game Boy Color",
            license = "GPL-2.0-only",
            upstream = "https://github.com/libretro/gambatte-libretro",
        ),
        CoreLicense(
            id = "mgba_libretro",
            name = "mGBA",
            system = "Game Boy Advance",
            license = "MPL-2.0",
            upstream = "https://github.com/libretro/mgba",
        ),
    )

    /** Other bundled third-party components. */
    val others: List<CoreLicense> = listOf(
        CoreLicense(
            id = "libretro.h",
            name = "libretro API",
            system = "Frontend ABI",
            license = "MIT",
            upstream = "https://github.com/libretro/libretro-common",
        ),
        CoreLicense(
            id = "miniz",
            name = "miniz",
            system = "Zip extraction",
            license = "MIT",
            upstream = "https://github.com/richgel999/miniz",
        ),
        CoreLicense(
            id = "oboe",
            name = "Oboe",
            system = "Low-latency audio",
            license = "Apache-2.0",
            upstream = "https://github.com/google/oboe",
        ),
    )
}
