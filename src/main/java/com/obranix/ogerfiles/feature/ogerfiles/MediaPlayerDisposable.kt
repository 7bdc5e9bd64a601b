/*
 * When a Compose DisposableEffect ends or restarts, it releases the ExoPlayer it was given.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class MediaPlayerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
