/*
 * Hosts the app's single screen tree: it sets up an edge-to-edge window, reads the installed
 * version, and then composes either the login screen or the main app depending on an in-memory
 * login flag. That flag starts from whether the token store holds a token and is flipped by login,
 * logout, a failed startup account refresh, or an unauthorized event from the session stream.
 * Theme, current account and transfer records come from flows in the application container.
 * Library settings are held as Compose state seeded from LibraryPreferences and written back on
 * every change, so the Library and Recents screens share one showUnlisted and one recentsLimit
 * value.
 */
package com.obranix.ogerfiles

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obranix.ogerfiles.core.data.ThemeMode
import com.obranix.ogerfiles.core.data.tokenOrNull
import com.obranix.ogerfiles.feature.auth.LoginRoute
import com.obranix.ogerfiles.feature.ogerfiles.LibraryRoute
import com.obranix.ogerfiles.feature.recents.RecentsRoute
import com.obranix.ogerfiles.ui.LocalAppContainer
import com.obranix.ogerfiles.ui.OgerFilesApp
import com.obranix.ogerfiles.ui.theme.OgerFilesTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Display cutout modes exist only from API 28, so older devices keep the default cutout
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The params are changed in place and then assigned back, because it is the setter
            // that makes the window apply the new layout params.
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        val app = application as OgerFilesApplication
        val ourPackageInfo = packageManager.getPackageInfo(packageName, 0)
        // versionName can be null in the package info, so a fixed placeholder is shown instead.
        val appVersionName = ourPackageInfo.versionName ?: "0.0.0-dev"
        // The long code carries versionCodeMajor in its upper 32 bits, and toInt keeps only the
        // lower 32 bits. For example, major 1 and code 5 give 4294967301, which becomes 5.
        val appVersionCode = PackageInfoCompat.getLongVersionCode(ourPackageInfo).toInt()
        setContent {
            // The theme is System until the preference flow first emits, and collection pauses
            // while the activity is below STARTED.
            val themeMode by app.container.themePreferences.themeMode.collectAsStateWithLifecycle(ThemeMode.System)
            val coroutineScope = rememberCoroutineScope()
            // This is only remembered, not saved, so after the activity is recreated the flag is
            // read again from the token store rather than restored.
            val isLoggedIn = remember { mutableStateOf(app.container.tokenStore.tokenOrNull() != null) }
            // This overload takes no initial value, so accountFlow is a StateFlow; currentUser is
            // null until an account is known, and the admin and upload checks below treat null as
            // false.
            val currentUser by app.container.authenticator.accountFlow.collectAsStateWithLifecycle()

            // Persisted Library preferences — read once, written via the setter
            // callbacks below so each change is stored in LibraryPreferences.
            val fileFilter = remember { mutableStateOf(app.container.libraryPreferences.filter()) }
            val fileSort = remember { mutableStateOf(app.container.libraryPreferences.sort()) }
            val showUnlisted = remember { mutableStateOf(app.container.libraryPreferences.showUnlisted()) }
            val showUnlistedMine = remember { mutableStateOf(app.container.libraryPreferences.showUnlistedMine()) }
            // These values are read from storage only when first composed; after that the state is
            // the source of truth and each setter callback persists the new value.
            val recentsLimit = remember { mutableStateOf(app.container.libraryPreferences.recentsLimit()) }

            // The transfer log is collected here (composition root) so it
            // survives screen switches.
            val transferRecords by app.container.transferLog.records.collectAsStateWithLifecycle()

            // The Unit key runs this block once while the content stays composed. The session
            // check must come before collect, because collect suspends for as long as the effect
            // lives.
            LaunchedEffect(Unit) {
                // Validate any persisted session once at startup.
                if (app.container.tokenStore.tokenOrNull() != null) {
                    // After the refresh the token is read again: if the refresh left the store
                    // empty, the stored session is no longer usable and the UI returns to Login.
                    app.container.authenticator.refreshAccount()
                    if (app.container.tokenStore.tokenOrNull() == null) isLoggedIn.value = false
                }
                // When the session is reported unauthorized, drop back to Login.
                app.container.sessionEvents.unauthorized.collect { isLoggedIn.value = false }
            }

            // Descendants can reach the same container through LocalAppContainer instead of having
            // it passed through every parameter.
            CompositionLocalProvider(LocalAppContainer provides app.container) {
                OgerFilesTheme(themeMode, false) {
                    // Switching this flag swaps the whole tree, so the main app's composed state
                    // is dropped on logout and rebuilt after login.
                    if (isLoggedIn.value) {
                        OgerFilesApp(
                            themeMode = themeMode,
                            onThemeModeChange = {
                                coroutineScope.launch {
                                    // Only the preference is written here; the visible theme
                                    // changes when the themeMode flow above emits the stored
                                    // value.
                                    app.container.themePreferences.setThemeMode(it)
                                }
                            },
                            versionName = appVersionName,
                            versionCode = appVersionCode,
                            onLogout = {
                                coroutineScope.launch {
                                    // logout runs to completion before the flag is cleared, so the
                                    // Login screen appears only once the authenticator has
                                    // finished.
                                    app.container.authenticator.logout()
                                    isLoggedIn.value = false
                                }
                            },
                            library = {
                                LibraryRoute(
                                    repository = app.container.files,
                                    baseUrl = app.container.serverPreferences.get()
                                        .ifBlank { "https://server.example" },
                                    okHttp = app.container.okHttp,
                                    true,
                                    isAdmin = currentUser != null && currentUser!!.isAdmin,
                                    // Lifted state; each mutation writes through
                                    // to LibraryPreferences.
                                    filter = fileFilter.value,
                                    onFilterChange = { v ->
                                        fileFilter.value = v
                                        app.container.libraryPreferences.setFilter(v)
                                    },
                                    sort = fileSort.value,
                                    onSortChange = { v ->
                                        fileSort.value = v
                                        app.container.libraryPreferences.setSort(v)
                                    },
                                    showUnlisted = showUnlisted.value,
                                    onShowUnlistedChange = { v ->
                                        showUnlisted.value = v
                                        app.container.libraryPreferences.setShowUnlisted(v)
                                    },
                                    showUnlistedMine = showUnlistedMine.value,
                                    onShowUnlistedMineChange = { v ->
                                        showUnlistedMine.value = v
                                        app.container.libraryPreferences.setShowUnlistedMine(v)
                                    },
                                    recentsLimit = recentsLimit.value,
                                    onRecentsLimitChange = { v ->
                                        recentsLimit.value = v
                                        app.container.libraryPreferences.setRecentsLimit(v)
                                    },
                                    transfers = app.container.transferScheduler,
                                    canUpload = currentUser?.canUpload == true,
                                )
                            },
                            recents = {
                                // Reuses the same Library preferences as the
                                // Library screen.
                                RecentsRoute(
                                    repository = app.container.files,
                                    baseUrl = app.container.serverPreferences.get()
                                        .ifBlank { "https://server.example" },
                                    okHttp = app.container.okHttp,
                                    showUnlisted = showUnlisted.value,
                                    isAdmin = currentUser?.isAdmin == true,
                                    limit = recentsLimit.value,
                                    onShowUnlistedChange = { v ->
                                        showUnlisted.value = v
                                        app.container.libraryPreferences.setShowUnlisted(v)
                                    },
                                    onLimitChange = { v ->
                                        recentsLimit.value = v
                                        app.container.libraryPreferences.setRecentsLimit(v)
                                    },
                                    scheduler = app.container.transferScheduler,
                                    failedTransfers = transferRecords,
                                    onRetry = { record -> app.container.transferScheduler.retry(record) },
                                )
                            },
                        )
                    } else {
                        // A blank stored server URL falls back to the default base URL, the same
                        // rule the Library and Recents screens use. Success only sets the flag,
                        // and the token store is expected to hold the token by then.
                        LoginRoute(
                            authenticator = app.container.authenticator,
                            serverBaseUrl = app.container.serverPreferences.get()
                                .ifBlank { "https://server.example" },
                            onLoggedIn = { isLoggedIn.value = true },
                        )
                    }
                }
            }
        }
    }
}
