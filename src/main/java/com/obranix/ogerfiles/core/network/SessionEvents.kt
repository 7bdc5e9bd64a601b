/*
 * Lets network code signal that the session became unauthorized, for any collector to react.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SessionEvents {
    /**
     * tryEmit never suspends, and an event sent while no collector listens is lost.
     */
    private val unauthorizedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val unauthorized: SharedFlow<Unit> = unauthorizedFlow.asSharedFlow()

    fun onUnauthorized() {
        unauthorizedFlow.tryEmit(Unit)
    }
}
