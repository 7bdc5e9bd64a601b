package com.obranix.ogerfiles.core.emulation

/**
 * Decides whether a failed save upload should run again. Request timeouts, throttling, server errors
 * and network failures are retried until the attempts run out; other HTTP errors fail at once.
 */
object SaveUploadPolicy {
    enum class Outcome { Success, Retry, Failure }

    const val MAX_ATTEMPTS: Int = 5

    fun fromHttp(code: Int, attempt: Int, maxAttempts: Int = MAX_ATTEMPTS): Outcome = when (code) {
        in 200..299 -> Outcome.Success

        // 408 request timeout, 429 throttling and any 5xx are retried; all other non-2xx codes
        // fail at once.
        408, 429, in 500..599 -> again(attempt, maxAttempts)

        else -> Outcome.Failure
    }

    fun fromNetwork(attempt: Int, maxAttempts: Int = MAX_ATTEMPTS): Outcome = again(attempt, maxAttempts)

    /**
     * With 5 attempts, attempts 0 to 3 return Retry and attempt 4 returns Failure.
     */
    private fun again(attempt: Int, maxAttempts: Int): Outcome =
        if (attempt + 1 < maxAttempts) Outcome.Retry else Outcome.Failure
}
