/*
 * Signs in to a hub server, keeps the signed-in account in a state flow, and signs out. login
 * checks the input and posts the credentials through a client built for the typed server. It maps
 * HTTP and parse errors to AuthFailure, stores the server URL and token, and then calls
 * refreshAccount. refreshAccount and logout go through ApiProvider, which is built over the stored
 * server URL, so they rely on that URL having been stored by a login.
 */
package com.obranix.ogerfiles.core.auth

import android.os.Build
import com.obranix.ogerfiles.core.data.ServerUrlStore
import com.obranix.ogerfiles.core.data.TokenStore
import com.obranix.ogerfiles.core.network.ApiClient
import com.obranix.ogerfiles.core.network.ApiProvider
import com.obranix.ogerfiles.core.network.ErrorBody
import com.obranix.ogerfiles.core.network.LoginRequest
import com.obranix.ogerfiles.core.network.LoginResponse
import com.obranix.ogerfiles.core.network.User
import com.obranix.ogerfiles.core.network.apiRoot
import com.obranix.ogerfiles.core.network.normalizeBaseUrl
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.HttpException

/**
 * [Authenticator] over the hub's session endpoints. The server URL and the token are stored on a
 * successful login, so [ApiProvider] and the Bearer interceptor pick them up for later calls.
 */
class AuthRepository(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val tokenStore: TokenStore,
    private val serverPreferences: ServerUrlStore,
) : Authenticator {
    /**
     * Built over the stored server URL. login instead builds its own client from the typed URL,
     * because that URL is stored only after the login succeeds.
     */
    private val apis = ApiProvider(okHttp, json, serverPreferences)

    /**
     * Null until a login or a successful refresh sets it; logout sets it back to null.
     */
    private val accountState = MutableStateFlow<User?>(null)

    override val accountFlow: StateFlow<User?> = accountState.asStateFlow()

    override val account: User?
        get() = accountState.value

    /**
     * Throws [AuthFailure] for a bad server, missing credentials or a refused login; network
     * errors surface as [IOException].
     */
    override suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
    ): AuthSession =
        withContext(Dispatchers.IO) {
            // Runs before the credential check, so a bad server is reported ahead of empty fields.
            val baseUrl = normalizeBaseUrl(serverUrl)
            if (username.isBlank() || password.isBlank()) throw AuthFailure.MissingCredentials()
            val api = ApiClient.create(okHttp, json, apiRoot(baseUrl))
            val response: LoginResponse =
                try {
                    api.login(LoginRequest(username.trim(), password, deviceName(Build.MODEL)))
                } catch (e: HttpException) {
                    throw failureOf(e)
                } catch (_: SerializationException) {
                    // LoginResponseSerializer refuses a body without a token.
                    throw AuthFailure.EmptyToken()
                }
            // A token that parsed but is empty or whitespace is also refused, and this happens
            // before anything is stored.
            if (response.token.isBlank()) throw AuthFailure.EmptyToken()
            // The URL and token must be stored before refreshAccount below, which reaches the
            // server through ApiProvider and the stored token.
            serverPreferences.set(baseUrl)
            tokenStore.setToken(response.token)
            accountState.value = response.user
            // The me endpoint carries the full account; the login's user stays if it fails.
            val user = refreshAccount()
            // displayName falls back to the username when displayname is blank; for example,
            // displayname "" with username "player1" gives "player1".
            AuthSession(
                token = response.token,
                displayName = user.displayname.ifBlank { user.username },
                baseUrl = baseUrl,
                user = user,
            )
        }

    /**
     * A network error or a refused session keeps the last known account (a 401 has already
     * cleared the token through the unauthorized interceptor).
     */
    override suspend fun refreshAccount(): User =
        withContext(Dispatchers.IO) {
            try {
                // On success the fresh user replaces the cached account and is also the returned
                // value.
                apis.get().me().user.also { accountState.value = it }
            } catch (_: IOException) {
                // With no cached account this returns an empty User() instead of throwing.
                account ?: User()
            } catch (_: HttpException) {
                account ?: User()
            }
        }

    /** The local session is dropped even when the server cannot be reached. */
    override suspend fun logout() {
        withContext(Dispatchers.IO) {
            try {
                apis.get().logout().body()?.close()
            } catch (_: IOException) {
                // Offline: the local session still ends below.
            } finally {
                // Because this is a finally block, the token and account are cleared on every
                // path, including exceptions other than IOException, which still propagate
                // afterwards.
                tokenStore.setToken(null)
                accountState.value = null
            }
        }
    }

    /**
     * Example: a 500 whose error body decodes to an ErrorBody with error "disk full" gives
     * Failed(500, "disk full"). A body that is not valid JSON, or whose error is blank, gives a
     * null serverMessage.
     */
    private fun failureOf(e: HttpException): AuthFailure =
        when (e.code()) {
            401, 403 -> AuthFailure.Rejected()
            429 -> AuthFailure.RateLimited()
            else -> AuthFailure.Failed(
                status = e.code(),
                serverMessage = e.response()?.errorBody()?.string()
                    ?.let { body -> runCatching { json.decodeFromString<ErrorBody>(body).error }.getOrNull() }
                    ?.takeIf { it.isNotBlank() },
            )
        }
}
