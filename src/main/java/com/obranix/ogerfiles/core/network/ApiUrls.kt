package com.obranix.ogerfiles.core.network

import com.obranix.ogerfiles.core.auth.AuthFailure
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder

/**
 * Host-level API paths embed `/api/...`, while [ApiConfig.BASE_URL] already ends
 * with `/api/v1/`. The saved server value is the site base (`scheme://host`);
 * these helpers strip any `/api` or `/api/v1` suffix and join paths without
 * doubling `api`.
 */
fun normalizeBaseUrl(raw: String): String {
    var server = raw.trim()
    if (server.isEmpty()) throw AuthFailure.MissingServer()
    val lower = server.lowercase(java.util.Locale.ROOT)
    if (lower.contains("://") && !lower.startsWith("http://") && !lower.startsWith("https://")) {
        throw AuthFailure.InvalidServer()
    }
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
        server = "https://$server"
    }
    while (server.endsWith("/")) server = server.dropLast(1)
    val serverLower = server.lowercase(java.util.Locale.ROOT)
    if (serverLower.endsWith("/api/v1")) {
        server = server.dropLast("/api/v1".length)
    } else if (serverLower.endsWith("/api")) {
        server = server.dropLast("/api".length)
    }
    while (server.endsWith("/")) server = server.dropLast(1)

    val uri = try {
        URI(server)
    } catch (_: URISyntaxException) {
        throw AuthFailure.InvalidServer()
    }
    val scheme = uri.scheme?.lowercase(java.util.Locale.ROOT)
    val host = uri.host
    if (host.isNullOrBlank() || (scheme != "https" && scheme != "http")) {
        throw AuthFailure.InvalidServer()
    }
    if (uri.rawQuery != null || uri.rawFragment != null) {
        throw AuthFailure.InvalidServer()
    }
    if (scheme == "http" && !isLoopbackOrLocalNetworkHost(host)) {
        throw AuthFailure.InsecureServer()
    }
    return server
}

/** API root for callers that may pass either `host` or legacy `host/api`. */
fun apiRoot(siteOrApi: String): String = "${normalizeBaseUrl(siteOrApi).trimEnd('/')}/api/v1/"

private fun isLoopbackOrLocalNetworkHost(host: String): Boolean {
    val h = host.lowercase(java.util.Locale.ROOT)
    return h == "localhost" || h == "" || h == "::1" ||
        h.endsWith(".local") ||
        h.startsWith("") || h.startsWith("10.") ||
        (h.startsWith("172.") && h.split('.').getOrNull(1)?.toIntOrNull() in 16..31)
}

/** Encodes one path segment for URLs (UTF-8 percent-encoding). */
fun encodePathSegment(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** Resolves a server-relative path or a full URL against [baseUrl]. */
fun resolveAgainstBase(baseUrl: String, reference: String): String = when {
    reference.startsWith("https://") || reference.startsWith("http://") -> reference
    else -> (
        try {
            normalizeBaseUrl(baseUrl)
        } catch (_: AuthFailure) {
            baseUrl.substringBefore("/api/v1")
        }
        ).let { host ->
        val relative = if (reference.startsWith("/")) reference else "/$reference"
        "$host$relative"
    }
}

fun fileDownloadUrl(baseUrl: String, id: String): String =
    "${apiRoot(baseUrl)}files/${encodePathSegment(id)}/download"

fun fileThumbnailUrl(baseUrl: String, id: String): String =
    "${apiRoot(baseUrl)}files/${encodePathSegment(id)}/thumbnail"

fun fileStreamUrl(baseUrl: String, id: String): String =
    "${apiRoot(baseUrl)}files/${encodePathSegment(id)}/stream"
