/*
 * Gives every app test the same setup: a Compose rule with no activity of its own, a temporary
 * folder that holds the hub's data, a keystore stub installed before each test, and a hub server
 * started on a free port and stopped afterwards. Tests call signIn, then launchMain, then
 * awaitText. The empty Compose rule attaches to whatever activity launchMain starts.
 */
package com.obranix.ogerfiles.testing

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obranix.ogerfiles.MainActivity
import com.obranix.ogerfiles.OgerFilesApplication
import hub.HubServer
import keystore.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/**
 * Base of the app's tests: the app as Robolectric hosts it, the device keystore's stand-in
 * installed, and the hub server's stand-in (stubs/hubserver) running on this machine.
 */
@RunWith(AndroidJUnit4::class)
abstract class HubAppTest {
    /**
     * The rule launches no activity itself, so each test starts MainActivity through launchMain,
     * after any sign-in it needs.
     */
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()

    @get:Rule val folder = TemporaryFolder()

    lateinit var hub: HubServer

    val app: OgerFilesApplication get() = ApplicationProvider.getApplicationContext()

    @Before fun startHub() {
        AndroidKeyStoreStub.install()
        // With port 0 the hub takes any free port. Its files live under the rule's folder, which
        // is deleted after each test.
        hub = HubServer.start(0, folder.newFolder("hub").toPath())
    }

    @After fun stopHub() = hub.stop()

    /** Signs in through the app's own authenticator, as the Login screen does. */
    fun signIn(user: String = "demo", password: String = "demo") = runBlocking {
        app.container.authenticator.login(hub.baseUrl(), user, password)
    }

    fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits until [text] shows (network answers arrive on other threads). */
    fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
        waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
