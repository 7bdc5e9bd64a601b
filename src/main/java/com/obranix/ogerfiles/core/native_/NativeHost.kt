package com.obranix.ogerfiles.core.native_

import java.nio.ByteBuffer

/**
 * JNI surface backed by the `ogerfiles_native` library, which is loaded when
 * this object is first used.
 */
object NativeHost {
    init {
        System.loadLibrary("ogerfiles_native")
    }

    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long)
    external fun nativeLoadCore(handle: Long, path: String): String?
    external fun nativeLoadGame(
        handle: Long,
        path: String,
    ): String?

    external fun nativeRun(handle: Long)
    external fun nativeReset(handle: Long)

    /** Serialized state bytes of the running game. */
    external fun nativeStateRead(handle: Long): ByteArray?

    external fun nativeStateWrite(
        handle: Long,
        bytes: ByteArray,
    ): Boolean

    /** SRAM bytes of the running game. */
    external fun nativeSramRead(handle: Long): ByteArray?

    external fun nativeSramWrite(
        handle: Long,
        bytes: ByteArray,
    ): Boolean
    external fun nativeSramSize(handle: Long): Int
    external fun nativeFrameSequence(): Long
    external fun nativeAudioFillSeconds(sampleRate: Double): Double
    external fun nativeAudioPause()
    external fun nativeAudioResume()
    external fun nativeSetOption(
        handle: Long,
        key: String,
        value: String,
    )
    external fun nativeSetDirectories(
        handle: Long,
        systemDir: String,
        saveDir: String,
    )
    external fun nativeExtractZip(
        zipPath: String,
        destDir: String,
        maxBytes: Long,
    ): Int
    external fun nativeIsZip(path: String): Boolean
    external fun nativeSetInput(handle: Long, mask: Int, leftX: Int, leftY: Int, rightX: Int, rightY: Int)
    /**
     * Copies the latest emulated frame into [buffer] and returns the native result code.
     */
    external fun nativeCopyFrame(buffer: ByteBuffer): Int

    /** Raw frame geometry and timing values, unpacked by [avInfo]. */
    external fun nativeAvInfo(handle: Long): DoubleArray

    /** Most recent native error message. */
    external fun nativeLastError(): String?
    data class AvInfo(
        val baseWidth: Int,
        val baseHeight: Int,
        val maxWidth: Int,
        val maxHeight: Int,
        val aspect: Double,
        val fps: Double,
        val sampleRate: Double,
    )

    fun avInfo(handle: Long): AvInfo =
        nativeAvInfo(handle).let {
            AvInfo(
                it[0].toInt(),
                it[1].toInt(),
                it[2].toInt(),
                it[3].toInt(),
                it[4],
                it[5],
                it[6],
            )
        }
}
