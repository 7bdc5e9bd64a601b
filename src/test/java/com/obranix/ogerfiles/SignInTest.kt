/*
 * Drives the login screen end to end against the hub that HubAppTest runs, then checks the UI, the
 * authenticator's account, the token store and the saved server address.
 */
package com.obranix.ogerfiles

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.testing.HubAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : HubAppTest() {
    @Test fun startShowsLoginAndSignsInAgainstTheHub() {
        // launchMain, compose, hub, app and awaitText all come from HubAppTest.
        launchMain()
        compose.onNodeWithText("Sign in to your file hub").assertIsDisplayed()
        // Text replacement clears any default server before the hub's base URL goes in.
        compose.onNodeWithText("Server").performTextReplacement(hub.baseUrl())
        compose.onNodeWithText("User name").performTextInput("demo")
        compose.onNodeWithText("Password").performTextInput("demo")
        compose.onNodeWithText("Sign in").performClick()

        // The Recents tab label appearing shows that the app has moved past the login screen.
        compose.awaitText("Recents")
        // The UI can switch before the account is set, so this polls for up to 10 seconds instead
        // of asserting straight away.
        compose.waitUntil(10_000) { app.container.authenticator.account != null }
        assertNotNull(app.container.tokenStore.tokenOrNull())
        // trimEnd('/') makes the check hold whether or not the stored address ends with a slash.
        assertEquals(hub.baseUrl(), app.container.serverPreferences.get().trimEnd('/'))
    }
}
