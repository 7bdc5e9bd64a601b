/*
 * Maps each AuthFailure case to a login error string resource; the when needs no else branch
 * because the hierarchy is sealed.
 */
package com.obranix.ogerfiles.core.auth

import com.obranix.ogerfiles.R

/**
 * MissingServer and InvalidServer share one message, and Failed always shows the generic text
 * whatever its status.
 */
fun AuthFailure.messageRes(): Int =
    when (this) {
        is AuthFailure.MissingServer -> R.string.login_error_server
        is AuthFailure.InsecureServer -> R.string.login_error_https
        is AuthFailure.InvalidServer -> R.string.login_error_server
        is AuthFailure.MissingCredentials -> R.string.login_error_missing
        is AuthFailure.Rejected -> R.string.login_error_rejected
        is AuthFailure.RateLimited -> R.string.login_error_rate
        is AuthFailure.EmptyToken -> R.string.login_error_empty_token
        is AuthFailure.Failed -> R.string.login_error_generic
    }
