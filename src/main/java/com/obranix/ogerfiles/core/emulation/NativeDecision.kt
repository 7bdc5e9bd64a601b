package com.obranix.ogerfiles.core.emulation

/**
 * Routing verdict: run natively with a [NativePlan], or fall back to the web
 * path for a [WebFallbackReason].
 */
sealed class NativeDecision {
    data class Native(val plan: NativePlan) : NativeDecision()
    /**
     * detail defaults to empty, so the reason alone is enough.
     */
    data class Web(val reason: WebFallbackReason, val detail: String = "") : NativeDecision()
}
