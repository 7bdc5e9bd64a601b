/*
 * Checks what the app does with a stored token at start, and when the hub later answers 401. GET
 * me counts from the test hub show when the session was confirmed. awaitTabs and awaitLogin tell
 * the two outcomes apart by the tab bar and the Login heading, and awaitLogin also requires the
 * token store to be empty.
 */
package com.obranix.ogerfiles.shell

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.testing.HubAppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** A stored session opens the app directly; a 401 from the hub drops it back to Login. */
class SessionTest : HubAppTest() {
    private fun awaitTabs() {
        compose.awaitText("More")
        TAB_LABELS.forEach { compose.tab(it).assertIsDisplayed() }
        compose.onNodeWithText("Sign in to your file hub").assertDoesNotExist()
    }

    private fun awaitLogin() {
        compose.awaitText("Sign in to your file hub")
        compose.onNodeWithText("Sign in").assertIsDisplayed()
        compose.tab("More").assertDoesNotExist()
        assertNull(app.container.tokenStore.tokenOrNull())
    }

    @Test fun storedSessionOpensTheAppAcrossStarts() {
        val session = signIn()

        // The first start is closed straight away; the second start must also open on the tabs.
        launchMain().close()
        val scenario = launchMain()
        awaitTabs()
        // Each start confirms the stored session with GET me (the first one came from sign-in).
        compose.waitUntil(10_000) { hub.requestCount("/api/v1/me") == 3 }
        compose.waitForIdle()
        awaitTabs()
        assertEquals(session.token, app.container.tokenStore.tokenOrNull())
        assertEquals("demo", app.container.authenticator.account?.username)
        scenario.close()
    }

    @Test fun revokedSessionFoundAtStartOpensLogin() {
        signIn()
        hub.revokeAllTokens()

        launchMain()

        awaitLogin()
        // One GET me comes from sign-in and one from the start, and that second one got the 401.
        assertEquals(2, hub.requestCount("/api/v1/me"))
        // The server typed at sign-in is kept for the next one.
        compose.onNodeWithText(hub.baseUrl()).assertIsDisplayed()
    }

    @Test fun unauthorizedRefreshDropsToLogin() {
        signIn()
        launchMain()
        awaitTabs()

        hub.revokeAllTokens()
        // A refresh after revocation is enough to drop the signed-in screens.
        runBlocking { app.container.authenticator.refreshAccount() }

        awaitLogin()
    }

    @Test fun unauthorizedTabRequestDropsToLogin() {
        signIn()
        launchMain()
        awaitTabs()

        hub.revokeAllTokens()
        compose.tab("Recents").performClick()

        awaitLogin()
        // The Recents request was made, so the 401 it received is what dropped the app to Login.
        assertNotNull(hub.requestCount("/api/v1/files/recent").takeIf { it > 0 })
    }
}
