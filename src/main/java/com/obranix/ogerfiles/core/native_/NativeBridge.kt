package com.obranix.ogerfiles.core.native_

/**
 * Loads the `ogerfiles_native` JNI library.
 */
object NativeBridge {
    fun load() {
        System.loadLibrary("ogerfiles_native")
    }
}
