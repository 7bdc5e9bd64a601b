/*
 * Labels a device by its trimmed model; a blank model gives OgerFiles Android (device).
 */
package com.obranix.ogerfiles.core.auth

fun deviceName(model: String): String = "OgerFiles Android (${model.trim().ifBlank { "device" }})"
