/*
 * Drives the games screen by loading the catalog, tracking the mobile-friendly preference and
 * combining catalog, failure, loading flag and preference into one GamesScreenState for
 * GamesScreen. A retry bumps a counter that restarts the keyed load effect. A preference change is
 * written through gamesPreferences and comes back through the collected flow, not by setting local
 * state. openGame sends a tapped game to a members-only notice, the web player or the native
 * emulator, based on sign-in state and, for native games, on NativeSupport's decision.
 */
package com.obranix.ogerfiles.feature.games

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.AppContainer
import com.obranix.ogerfiles.core.emulation.InstalledCores
import com.obranix.ogerfiles.core.emulation.NativeDecision
import com.obranix.ogerfiles.core.emulation.NativePlayPreference
import com.obranix.ogerfiles.core.emulation.NativeSupport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

@Composable
fun GamesRoute(container: AppContainer, modifier: Modifier = Modifier) {
    // Keyed on container, so a new container builds a new repository, and because the load effect
    // is keyed on the repository, that also starts a fresh load.
    val repository = remember(container) {
        GamesRepository(container.gamesApi, container.apiBaseUrl)
    }
    var catalog by remember { mutableStateOf<GamesCatalog?>(null) }
    var failure by remember { mutableStateOf<GamesFailure?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Exists only as a key for the load effect, so incrementing it cancels any running load and
    // starts another.
    var reload by remember { mutableIntStateOf(0) }
    // Query and category survive configuration changes, but the catalog does not and is fetched
    // again.
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means the preference flow has not emitted yet, and the screen stays Loading until it
    // does.
    var mobileFriendly by remember { mutableStateOf<Boolean?>(null) }
    var showMembersOnlyDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(container) {
        container.gamesPreferences.mobileFriendlyOnly.collect { mobileFriendly = it }
    }

    LaunchedEffect(reload, repository) {
        loading = true
        failure = null
        try {
            // The catalog is not cleared when a load starts, so a retry after a success keeps
            // showing the old list until the new result arrives.
            catalog = repository.load()
        } catch (throwable: HttpException) {
            catalog = null
            failure = GamesFailure.Http(throwable.code())
        } catch (throwable: IOException) {
            catalog = null
            failure = GamesFailure.Text(throwable.message)
        } catch (throwable: CancellationException) {
            // A retry or a new repository cancelled this load; the load that replaces it owns the state.
            throw throwable
        } catch (throwable: Throwable) {
            catalog = null
            failure = GamesFailure.Text(throwable.message)
        } finally {
            // A cancelled load leaves the loading flag alone, so it cannot mark a replacement load
            // as finished.
            if (isActive) loading = false
        }
    }

    // Failures are turned into text here rather than in the effect because stringResource can only
    // be called during composition.
    val failureText = when (val current = failure) {
        null -> null
        is GamesFailure.Http -> {
            stringResource(R.string.games_load_failed_code, current.code)
        }
        is GamesFailure.Text -> {
            // A null or blank exception message falls back to the generic failure string.
            current.text?.takeIf(String::isNotBlank) ?: stringResource(R.string.games_load_failed)
        }
    }

    val currentPreference = mobileFriendly
    val currentCatalog = catalog
    val state = when {
        // Because && binds tighter than ||, this is Loading when the preference is unknown, or
        // when loading with no catalog. A reload with a catalog present still shows Ready.
        currentPreference == null || loading && currentCatalog == null -> GamesScreenState.Loading
        // A failure is shown as a full screen only when there is no catalog to display.
        failureText != null && currentCatalog == null -> GamesScreenState.Failed(failureText)
        currentCatalog != null -> {
            val filtered = filterGames(
                currentCatalog.games,
                query,
                category,
                currentPreference,
            )
            GamesScreenState.Ready(
                categories = currentCatalog.categories,
                games = filtered.visible,
                hiddenCount = filtered.hiddenCount,
                query = query,
                selectedCategoryId = category,
                mobileFriendlyOnly = currentPreference,
            )
        }
        else -> GamesScreenState.Loading
    }

    GamesScreen(
        state = state,
        onQueryChanged = { query = it },
        onCategorySelected = { category = it },
        onMobileFriendlyChanged = { enabled ->
            scope.launch { container.gamesPreferences.setMobileFriendlyOnly(enabled) }
        },
        onShowPcAnyway = {
            scope.launch { container.gamesPreferences.setMobileFriendlyOnly(false) }
        },
        onOpenGame = { game ->
            openGame(context, container, game) { showMembersOnlyDialog = true }
        },
        onRetry = { reload += 1 },
        modifier = modifier,
    )

    if (showMembersOnlyDialog) {
        AlertDialog(
            onDismissRequest = { showMembersOnlyDialog = false },
            confirmButton = {
                TextButton(onClick = { showMembersOnlyDialog = false }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.games_members_only)) },
            text = { Text(stringResource(R.string.games_members_only_body)) },
        )
    }
}

/**
 * Routes a tapped game: members-only notice, the web player, or the native emulator
 * when a native decision allows it.
 */
fun openGame(
    context: Context,
    container: AppContainer,
    game: Game,
    onMembersOnly: () -> Unit,
) {
    // Any non-blank token counts as signed in. The token is not checked further here.
    val signedIn = !container.tokenProvider.currentToken().isNullOrBlank()
    when (gameDestination(game, signedIn)) {
        GameDestination.MembersOnly -> onMembersOnly()
        GameDestination.Web -> context.startActivity(GamePlayerActivity.intent(context, game))
        // A native destination can still open the web player if NativeSupport decides against
        // native play. In that case the reason name and detail are passed to the player.
        GameDestination.Native -> when (
            val decision = NativeSupport.decide(
                game,
                InstalledCores.ids(context),
                NativePlayPreference.prefersWeb(context, game.id),
            )
        ) {
            is NativeDecision.Native ->
                context.startActivity(NativeEmulationActivity.playIntent(context, game, decision.plan))
            is NativeDecision.Web -> context.startActivity(
                GamePlayerActivity.intent(context, game, decision.reason.name, decision.detail, game.id),
            )
        }
    }
}
