package com.obranix.ogerfiles.feature.games

/** Loads the game's redeem page in a WebView without extra headers. */
fun gameWebViewLoad(redeemUrl: String): GameWebViewLoad {
    return GameWebViewLoad(url = redeemUrl)
}

/** Joins the site origin of [apiBaseUrl] with the same-site [redeemPath]. */
fun redeemPageUrl(apiBaseUrl: String, redeemPath: String): String {
    // Trimmed before the checks, so leading whitespace can't hide a bad prefix.
    val path = redeemPath.trim()
    // Rejects protocol-relative and absolute URLs, so the result always stays on the origin of
    // apiBaseUrl.
    require(path.startsWith("/") && !path.startsWith("//") && !path.contains("://")) {
        "redeem_path must be a same-site path"
    }
    return "${siteOrigin(apiBaseUrl).trimEnd('/')}$path"
}

/** User-facing message for an HTTP error status while opening a game's page. */
fun gamePageErrorMessage(status: Int, gameTitle: String, unverifiedMember: Boolean): String = when (status) {
    401, 403 ->
        "The website wouldn't let you open $gameTitle. Try signing out and back in."
    404 ->
        if (unverifiedMember) {
            "$gameTitle is only available to Verified Members. Your account isn't verified yet. Ask an admin to verify it, then try again."
        } else {
            "$gameTitle isn't available right now. It may have been removed or hidden. Pull to refresh the games list and try again."
        }
    400 ->
        "The sign-in link expired before the game opened. Tap Try Again."
    else ->
        "The website returned an error ($status) while opening $gameTitle. Please try again."
}

fun gamePageTransportError(gameTitle: String): String =
    "The website returned an error while opening $gameTitle. Please try again."

/**
 * Whether a failed game load means the member isn't verified. An error body naming
 * verification decides yes, one saying the game was removed or hidden decides no;
 * otherwise it follows [membersOnly].
 */
fun unverifiedMemberFailure(membersOnly: Boolean, errorBody: String?): Boolean {
    // A null body becomes empty, so the result falls through to membersOnly. Lowercasing makes the
    // matching case-insensitive.
    val body = errorBody?.lowercase().orEmpty()
    // Verification wording wins even if the body also says removed or hidden.
    if (body.contains("verified member")
        || body.contains("isn't verified")
        || body.contains("not verified")
    ) {
        return true
    }
    if (body.contains("removed") || body.contains("hidden")) {
        return false
    }
    return membersOnly
}
