/*
 * Signs in, opens the Sign out dialog from the More screen, and checks both answers. Confirming
 * ends the session on the hub and on the device, while cancelling leaves it usable. HubCalls asks
 * the hub directly whether the old token still works.
 */
package com.obranix.ogerfiles.shell

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.testing.HubAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Sign out from More, behind its confirm dialog. */
class SignOutTest : HubAppTest() {
    private fun openSignOutDialog() {
        compose.awaitText("More")
        compose.tab("More").performClick()
        compose.awaitText("Theme")
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.onNode(isDialog()).assertExists()
        compose.onNodeWithText("Sign out of this device?").assertIsDisplayed()
    }

    /**
     * The More row also reads Sign out, so the confirm button is matched as clickable text inside
     * the dialog.
     */
    private val confirm = hasText("Sign out") and hasClickAction() and hasAnyAncestor(isDialog())

    @Test fun confirmedSignOutEndsTheHubTokenAndShowsLogin() {
        val session = signIn()
        launchMain()
        openSignOutDialog()

        compose.onNode(confirm).performClick()

        compose.awaitText("Sign in to your file hub")
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.tab("More").assertDoesNotExist()
        assertEquals(1, hub.requestCount("/api/v1/auth/logout"))
        assertNull(app.container.tokenStore.tokenOrNull())
        assertNull(app.container.authenticator.account)
        // The 401 shows that the hub ended the token, not just the device.
        assertEquals(401, HubCalls.me(hub.baseUrl(), session.token))
        // The next sign-in starts from the same server.
        compose.onNodeWithText(hub.baseUrl()).assertIsDisplayed()
    }

    @Test fun cancelKeepsTheSession() {
        val session = signIn()
        launchMain()
        openSignOutDialog()

        // Cancel is matched only inside the dialog.
        compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()

        compose.onNode(isDialog()).assertDoesNotExist()
        compose.onNodeWithText("Theme").assertIsDisplayed()
        // Cancelling sends no logout request, and the stored token still gets a 200 from the hub.
        assertEquals(0, hub.requestCount("/api/v1/auth/logout"))
        assertEquals(session.token, app.container.tokenStore.tokenOrNull())
        assertEquals(200, HubCalls.me(hub.baseUrl(), session.token))
    }
}
