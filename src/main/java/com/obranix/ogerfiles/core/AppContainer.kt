package com.obranix.ogerfiles.core

import android.content.Context

import com.obranix.ogerfiles.core.auth.AuthRepository
import com.obranix.ogerfiles.core.auth.Authenticator
import com.obranix.ogerfiles.core.data.ControlPreferences
import com.obranix.ogerfiles.core.data.GamesPreferences
import com.obranix.ogerfiles.core.data.KeystoreTokenStore
import com.obranix.ogerfiles.core.data.LibraryPreferences
import com.obranix.ogerfiles.core.data.ServerPreferences
import com.obranix.ogerfiles.core.data.ServerUrlStore
import com.obranix.ogerfiles.core.data.ThemePreferences
import com.obranix.ogerfiles.core.data.TokenProvider
import com.obranix.ogerfiles.core.data.TokenStore
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.network.ApiProvider
import com.obranix.ogerfiles.core.network.BearerTokenInterceptor
import com.obranix.ogerfiles.core.network.GamesApi
import com.obranix.ogerfiles.core.network.OgerFilesJson
import com.obranix.ogerfiles.core.network.SessionEvents
import com.obranix.ogerfiles.core.network.UnauthorizedInterceptor
import com.obranix.ogerfiles.core.network.apiRoot
import com.obranix.ogerfiles.core.work.TransferLog
import com.obranix.ogerfiles.core.work.TransferScheduler

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

/**
 * Manual dependency-injection graph for the Android client. A single instance is created by
 * [com.obranix.ogerfiles.OgerFilesApplication] and exposed for the UI layer.
 *
 * The OkHttp stack carries the stored session token as a Bearer credential, and unauthorized
 * responses are reported through [SessionEvents].
 */
class AppContainer(
    context: Context,
) {
    /**
     * Holding the application context lets the lazily built members outlive any Activity that
     * created the container without leaking it.
     */
    private val appContext = context.applicationContext

    val json: Json = OgerFilesJson.create()

    val themePreferences = ThemePreferences(appContext)

    val controlPreferences = ControlPreferences(appContext)

    val gamesPreferences = GamesPreferences(appContext)

    /**
     * Typed as ServerUrlStore, so consumers depend only on the URL store contract.
     */
    val serverPreferences: ServerUrlStore = ServerPreferences(appContext)

    val libraryPreferences = LibraryPreferences(appContext)

    val sessionEvents = SessionEvents()

    /** Default server used when the stored value is blank. */
    private val defaultServerUrl = "https://files.example"

    /** API base URL normalized to the API root of the stored server, or of the default. */
    val apiBaseUrl: String
        get() = apiRoot(serverPreferences.get().ifBlank { defaultServerUrl })

    /** Keystore-backed session token store, created on first use. */
    val tokenStore: TokenStore by lazy { KeystoreTokenStore(appContext) }

    /** Token source backed by [tokenStore]. */
    val tokenProvider: TokenProvider by lazy { tokenStore }

    /**
     * Interceptors run in insertion order: the Bearer header is added first, then the unauthorized
     * check sees the response. Both share tokenStore, so a cleared token affects later requests.
     */
    val okHttp: OkHttpClient by lazy {
        // OkHttp read and write timeouts apply per socket operation, not to the whole call.
        OkHttpClient
            .Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .addInterceptor(BearerTokenInterceptor(tokenStore))
            .addInterceptor(UnauthorizedInterceptor(tokenStore, sessionEvents))
            .build()
    }

    /**
     * Receives serverPreferences rather than a fixed URL, so a changed server is visible to the
     * provider.
     */
    val apiProvider: ApiProvider by lazy { ApiProvider(okHttp, json, serverPreferences) }

    val authenticator: Authenticator by lazy {
        AuthRepository(okHttp, json, tokenStore, serverPreferences)
    }

    val files: FileRepository by lazy { FileRepository(apiProvider) }

    /**
     * A getter: every read calls apiProvider.games() and nothing is cached here.
     */
    val gamesApi: GamesApi
        get() = apiProvider.games()

    // Transfer stack is created on first use.
    val transferLog: TransferLog by lazy { TransferLog(appContext) }

    /**
     * The scheduler shares the same transferLog instance as the transferLog property.
     */
    val transferScheduler: TransferScheduler by lazy { TransferScheduler(appContext, transferLog) }
}
