/*
 * Names the kinds of viewer, with Unsupported as the remaining case.
 */
package com.obranix.ogerfiles.core.files

enum class ViewerKind { Image, Video, Audio, Text, Pdf, Unsupported }
