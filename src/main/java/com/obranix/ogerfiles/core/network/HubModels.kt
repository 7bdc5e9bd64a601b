/*
 * Turns loosely typed hub JSON objects into User and HubFile values through the lenient readers,
 * so most fields accept either a snake_case or camelCase key and numbers, booleans or strings
 * alike. Missing required text becomes an empty string, while optional fields stay null. files()
 * pulls the "files" array out of a response and converts each object in it.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal val IMAGE_EXTENSIONS = setOf("apng", "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "tif", "tiff", "webp")
internal val VIDEO_EXTENSIONS = setOf("mp4", "mov", "mkv", "webm", "mpg", "mpeg", "m4v")
internal val AUDIO_EXTENSIONS = setOf("mp3", "wav", "m4a", "flac", "ogg", "wma", "aac")

/**
 * Role defaults to 5 when absent or unparsable, and isAdmin falls back to role == 1 only when no
 * admin flag is present, so an explicit "is_admin": false wins over role 1.
 */
fun JsonObject.toUser(): User =
    User(
        id = lenientText("id").orEmpty(),
        username = lenientText("username").orEmpty(),
        displayname = lenientText("displayname", "display_name").orEmpty(),
        avatar = lenientText("avatar").orEmpty(),
        theme = lenientText("theme").orEmpty(),
        role = lenientNumber("role")?.toInt() ?: 5,
        verified = lenientFlag("verified") ?: false,
        isAdmin = lenientFlag("is_admin", "isAdmin") ?: (lenientNumber("role")?.toInt() == 1),
        canUpload = lenientFlag("can_upload", "canUpload") ?: false,
    )

/**
 * Size is null when the key is missing or JSON null, and also when it holds text like "abc" or a
 * fraction like 1.5. userId defaults to the text "0".
 */
fun JsonObject.toHubFile(): HubFile =
    HubFile(
        id = lenientText("id").orEmpty(),
        filename = lenientText("filename", "name").orEmpty(),
        category = lenientText("category").orEmpty(),
        tags = lenientText("tags").orEmpty(),
        userId = lenientText("user_id", "userId") ?: "0",
        visibility = lenientText("visibility").orEmpty(),
        dateUploaded = lenientText("date_uploaded", "dateUploaded"),
        extension = lenientText("extension").orEmpty(),
        downloadUrl = lenientText("download_url", "downloadUrl").orEmpty(),
        kind = lenientText("kind"),
        thumbnailUrl = lenientText("thumbnail_url", "thumbnailUrl"),
        shareUrl = lenientText("share_url", "shareUrl"),
        size = if (lenientPrimitive("size") == null) null else lenientNumber("size"),
        uploaderUsername = lenientText("uploader_username", "uploaderUsername"),
        uploaderName = lenientText("uploader_name", "uploaderName"),
        visibilityLabel = lenientText("visibility_label", "visibilityLabel"),
        canEdit = lenientFlag("can_edit", "canEdit"),
        streamUrl = lenientText("stream_url", "streamUrl"),
        streamExpiresAt = lenientText("stream_expires_at", "streamExpiresAt"),
    )

/**
 * A missing or non-array "files" gives an empty list, and elements that are not objects are
 * dropped.
 */
internal fun JsonObject.files(): List<HubFile> =
    (this["files"] as? JsonArray)?.mapNotNull { element -> (element as? JsonObject)?.toHubFile() }.orEmpty()
