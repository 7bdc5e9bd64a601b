/*
 * Drives the Login screen through Compose semantics. Each attempt replaces the form's fields,
 * presses Sign in and waits for the expected message, checking that the screen stays and no token
 * is saved. One test walks through the failures in turn on the same screen and then signs in
 * correctly; the other runs up the hub's rate limit.
 */
package com.obranix.ogerfiles.shell

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.testing.HubAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Sign-in failures as the Login screen shows them; the screen stays and nothing is stored. */
class LoginFailuresTest : HubAppTest() {
    /**
     * Fields are found by their label text, and replacing a field removes earlier input. An empty
     * password is left cleared, since there is nothing to type.
     */
    private fun submit(server: String, user: String, password: String) {
        compose.onNodeWithText("Server").performScrollTo().performTextReplacement(server)
        compose.onNodeWithText("User name").performTextReplacement(user)
        compose.onNodeWithText("Password").performTextClearance()
        if (password.isNotEmpty()) compose.onNodeWithText("Password").performTextInput(password)
        // An error line pushes the button below the fold of Robolectric's small screen.
        compose.onNodeWithText("Sign in").performScrollTo().performClick()
    }

    /**
     * Waits for the message, then confirms the Login heading is still there and no token was
     * stored.
     */
    private fun assertShown(message: String) {
        compose.awaitText(message)
        compose.onNodeWithText(message).performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Sign in to your file hub").assertExists()
        assertNull(app.container.tokenStore.tokenOrNull())
    }

    @Test fun eachFailureShowsItsMessageOnTheLoginScreen() {
        launchMain()
        compose.awaitText("Sign in to your file hub")
        compose.onNodeWithText("https://server.example").assertIsDisplayed()

        submit(hub.baseUrl(), "demo", "")
        assertShown("Enter your user name and password.")

        submit(hub.baseUrl(), "demo", "wrong")
        assertShown("Wrong user name or password.")

        submit("ftp://files.example", "demo", "demo")
        assertShown("Enter a valid server address.")

        submit(StatusServer.unreachableUrl(), "demo", "demo")
        assertShown("Could not reach the server.")

        StatusServer(500, """{"error":"Disk full."}""").use {
            submit(it.baseUrl, "demo", "demo")
            assertShown("Sign-in failed.")
        }
        // None of the failed attempts saved the server address.
        assertEquals("", app.container.serverPreferences.get())

        // The same screen still signs in once the values are right.
        submit(hub.baseUrl(), "demo", "demo")
        compose.awaitText("Recents")
        // A successful sign-in clears the earlier error line.
        compose.onNodeWithText("Wrong user name or password.").assertDoesNotExist()
    }

    @Test fun tooManyWrongPasswordsShowTheRateLimit() {
        launchMain()
        compose.awaitText("Sign in to your file hub")
        repeat(5) {
            submit(hub.baseUrl(), "demo", "wrong")
            // Waits for each request to reach the hub. After the first try the error text is
            // already on screen, so awaitText alone would not wait for the next attempt.
            compose.waitUntil(10_000) { hub.requestCount("/api/v1/auth/login") == it + 1 }
            compose.awaitText("Wrong user name or password.")
        }
        // The sixth try uses the right password and still gets the rate-limit message.
        submit(hub.baseUrl(), "demo", "demo")
        assertShown("Too many attempts. Try again later.")
    }
}
