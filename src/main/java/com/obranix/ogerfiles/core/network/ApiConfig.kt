package com.obranix.ogerfiles.core.network

/**
 * Default server addresses.
 *
 * [BASE_URL] is the API root (`/api/v1/`); [SITE_BASE_URL] is the site base
 * (`scheme://host`).
 */
object ApiConfig {
    const val BASE_URL = "https://files.example/api/v1/"
    const val SITE_BASE_URL = "https://files.example"
}
