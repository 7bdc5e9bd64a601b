/*
 * Calls the app's authenticator directly through runBlocking. For each outcome it checks the
 * session returned or the failure thrown, and what is left in the token store, the server
 * preferences and the account. The test hub's request counts show which checks run before any
 * network call. StatusServer instances that give one fixed answer cover statuses and bodies the
 * test hub does not produce.
 */
package com.obranix.ogerfiles.shell

import com.obranix.ogerfiles.core.auth.AuthFailure
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.core.network.normalizeBaseUrl
import com.obranix.ogerfiles.testing.HubAppTest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The sign-in rules of AuthRepository, the app's Authenticator, against the hub stand-in. */
class AuthRepositoryTest : HubAppTest() {
    private val auth get() = app.container.authenticator

    /** The failure a login with these values throws (fails the test when it signs in). */
    private fun loginFailure(server: String, user: String = "demo", password: String = "demo"): Exception =
        try {
            runBlocking { auth.login(server, user, password) }
            // fail() throws AssertionError, which neither catch clause takes, so a login that
            // succeeds fails the test. The error() after it only gives the try block its Exception
            // type.
            fail("login to $server as $user succeeded")
            error("unreachable")
        } catch (e: AuthFailure) {
            e
        } catch (e: IOException) {
            e
        }

    /**
     * A failed sign-in must leave no token, an empty server preference and no account.
     */
    private fun assertNothingStored() {
        assertNull(app.container.tokenStore.tokenOrNull())
        assertEquals("", app.container.serverPreferences.get())
        assertNull(auth.account)
    }

    @Test fun typedServerIsNormalisedAndStoredWithTheSession() {
        // Surrounding whitespace and trailing slashes are trimmed, and https is added when no
        // scheme is typed. An api/v1 or API path is dropped regardless of case, while other paths
        // such as /hub are kept.
        assertEquals("https://files.example", normalizeBaseUrl("  files.example/ "))
        assertEquals("https://files.example", normalizeBaseUrl("https://files.example/api/v1/"))
        assertEquals("https://files.example", normalizeBaseUrl("https://files.example/API"))
        assertEquals("https://files.example/hub", normalizeBaseUrl("https://files.example/hub//"))

        // The server and the user name are both padded with spaces, yet the session carries the
        // normalised server and the trimmed user name.
        val session = runBlocking { auth.login("  ${hub.baseUrl()}/api/v1/  ", " demo ", "demo") }

        assertEquals(hub.baseUrl(), session.baseUrl)
        assertEquals(hub.baseUrl(), app.container.serverPreferences.get())
        assertEquals(session.token, app.container.tokenStore.tokenOrNull())
        assertEquals("demo", session.user.username)
        assertEquals("Demo", session.displayName)
        assertEquals("demo", auth.accountFlow.value?.username)
        // Sign-in confirms the account with exactly one GET me.
        assertEquals(1, hub.requestCount("/api/v1/me"))
    }

    @Test fun badServerOrMissingCredentialsFailBeforeAnyRequest() {
        // A blank server, a non-http scheme, a query, a fragment, a missing host, a blank user
        // name and an empty password are each rejected before anything is sent.
        assertTrue(loginFailure("   ") is AuthFailure.MissingServer)
        assertTrue(loginFailure("ftp://files.example") is AuthFailure.InvalidServer)
        assertTrue(loginFailure("https://files.example/?next=1") is AuthFailure.InvalidServer)
        assertTrue(loginFailure("https://files.example/#top") is AuthFailure.InvalidServer)
        assertTrue(loginFailure("https://") is AuthFailure.InvalidServer)
        assertTrue(loginFailure(hub.baseUrl(), user = " ") is AuthFailure.MissingCredentials)
        assertTrue(loginFailure(hub.baseUrl(), password = "") is AuthFailure.MissingCredentials)

        // No login request reached the hub, so every one of these checks ran on the device.
        assertEquals(0, hub.requestCount("/api/v1/auth/login"))
        assertNothingStored()
    }

    @Test fun hubStatusesMapToFailures() {
        // The hub stand-in: a wrong password is a 401, the sixth try within a minute a 429.
        repeat(5) { assertTrue(loginFailure(hub.baseUrl(), password = "wrong") is AuthFailure.Rejected) }
        assertTrue(loginFailure(hub.baseUrl()) is AuthFailure.RateLimited)
        assertEquals(6, hub.requestCount("/api/v1/auth/login"))
        assertNothingStored()

        // Other hubs' answers.
        StatusServer(403, """{"error":"Account disabled."}""").use {
            assertTrue(loginFailure(it.baseUrl) is AuthFailure.Rejected)
        }
        // A JSON error body supplies serverMessage; a non-JSON body leaves it null, while the
        // status is kept either way.
        StatusServer(500, """{"error":"Disk full.","request_id":"r1"}""").use {
            val failure = loginFailure(it.baseUrl) as AuthFailure.Failed
            assertEquals(500, failure.status)
            assertEquals("Disk full.", failure.serverMessage)
        }
        StatusServer(502, "<html>Bad gateway</html>").use {
            val failure = loginFailure(it.baseUrl) as AuthFailure.Failed
            assertEquals(502, failure.status)
            assertNull(failure.serverMessage)
        }
        // A 200 with an empty or absent token does not count as a session.
        StatusServer(200, """{"token":"","user":{"username":"demo"}}""").use {
            assertTrue(loginFailure(it.baseUrl) is AuthFailure.EmptyToken)
        }
        StatusServer(200, """{"user":{"username":"demo"}}""").use {
            assertTrue(loginFailure(it.baseUrl) is AuthFailure.EmptyToken)
        }
        assertNothingStored()
    }

    @Test fun unreachableServerIsANetworkError() {
        // A connection that cannot be made surfaces as IOException, not as an AuthFailure.
        val failure = loginFailure(StatusServer.unreachableUrl())
        assertTrue("$failure", failure is IOException)
        assertNothingStored()
    }

    @Test fun refreshAccountReadsMeAndLogoutEndsTheSession() {
        val session = signIn()
        assertEquals("demo", runBlocking { auth.refreshAccount() }.username)
        // This is the second GET me, after the one made at sign-in.
        assertEquals(2, hub.requestCount("/api/v1/me"))

        runBlocking { auth.logout() }

        // Logout calls the hub once, then clears the token and the account on the device.
        assertEquals(1, hub.requestCount("/api/v1/auth/logout"))
        assertNull(app.container.tokenStore.tokenOrNull())
        assertNull(auth.account)
        // The hub ended the token too: it no longer signs anything in.
        assertNotNull(session.token)
        // Asked through HubCalls, past the app's cleared token store, the hub now rejects the old
        // token.
        assertEquals(401, HubCalls.me(hub.baseUrl(), session.token))
    }
}
