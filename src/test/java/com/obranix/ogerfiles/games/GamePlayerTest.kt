/*
 * Follows one web game from the Games tab into GamePlayerActivity and on to the hub's redeem
 * endpoint. The test catches the intent MainActivity starts and checks that no web session is
 * requested before the player exists. It then builds the player from that intent and runs the main
 * looper until the WebView has loaded an address. Last, it calls that address itself without
 * following redirects, to read the redirect target and session cookie the hub sends.
 */
package com.obranix.ogerfiles.games

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.obranix.ogerfiles.feature.games.GamePageWebViewClient
import com.obranix.ogerfiles.feature.games.GamePlayerActivity
import com.obranix.ogerfiles.testing.HubAppTest
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 14: a web game tapped on the Games tab opens GamePlayerActivity, which asks the hub for a
 * one-time web session for the game's play path and loads its redeem page in the WebView.
 */
@Config(qualifiers = "w411dp-h1000dp")
class GamePlayerTest : HubAppTest() {
    @Test fun aWebGameOpensThePlayerWhichSignsTheWebViewInAndLoadsTheRedeemPage() {
        // The filter is set on so the start does not depend on what an earlier test kept;
        // maze-garden is mobile-friendly and still listed.
        runBlocking { app.container.gamesPreferences.setMobileFriendlyOnly(true) }
        signIn()
        val scenario = launchMain()
        compose.awaitText("Games")
        compose.tab("Games").performClick()
        compose.awaitTag("game-maze-garden")
        compose.onNodeWithTag("game-maze-garden").performClick()

        var started: Intent? = null
        // Under Robolectric a started activity is recorded on the shadow rather than launched, so
        // the intent is read from there.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        val intent = checkNotNull(started) { "tapping the game started no activity" }
        assertEquals(GamePlayerActivity::class.java.name, intent.component?.className)
        // No web session is requested yet: that request belongs to the player, not to the tap.
        assertEquals(0, hub.requestCount("/api/v1/auth/web-session"))

        // setup() drives the activity through create, start and resume to visible, the state in
        // which the test then waits for a load.
        val player = Robolectric.buildActivity(GamePlayerActivity::class.java, intent).setup().get()
        val webView = player.window.decorView.find(WebView::class.java)!!
        assertTrue(webView.webViewClient is GamePageWebViewClient)
        assertTrue(webView.settings.javaScriptEnabled)

        // The session answer reaches the WebView through the main looper, so the looper is run
        // until some address has been loaded.
        idleMainUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(1, hub.requestCount("/api/v1/auth/web-session"))
        val redeemUrl = shadowOf(webView).lastLoadedUrl
        assertTrue(redeemUrl, redeemUrl.startsWith(hub.baseUrl() + "/auth/web-session/redeem?code="))

        // The code is good once and was made for the game's own play path.
        val redeem = URL(redeemUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        redeem.instanceFollowRedirects = false
        assertEquals(302, redeem.responseCode)
        assertEquals("/play/maze-garden", redeem.getHeaderField("Location"))
        assertTrue(redeem.getHeaderField("Set-Cookie").startsWith("hub_session="))
        redeem.disconnect()
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, the
     * receiver included, or null.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        }
        return null
    }
}
