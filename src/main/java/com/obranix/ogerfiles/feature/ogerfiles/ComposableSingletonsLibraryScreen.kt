package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

// Shared composable lambdas used by the library screen.
object `ComposableSingletons$LibraryScreen` {
    /**
     * Each lambda is held in a single val, so every caller passes the same object on each
     * recomposition instead of building a new one. RowScope variants go into button content slots.
     */
    internal val `lambda$_108005410`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.upload))
    }

    internal val `lambda$563827484`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_506029385`: @Composable () -> Unit = {
        Text(stringResource(R.string.upload))
    }

    internal val `lambda$514902982`: @Composable () -> Unit = {
        Text(stringResource(R.string.category))
    }

    internal val `lambda$623056431`: @Composable () -> Unit = {
        Text(stringResource(R.string.detail_visibility))
    }

    internal val `lambda$1229938559`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.upload))
    }

    internal val `lambda$2100394212`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    internal val `lambda$2026812982`: @Composable () -> Unit = {
        Text(stringResource(R.string.search_files))
    }

    internal val `lambda$_308848054`: @Composable () -> Unit = {
        Text(stringResource(R.string.show_unlisted))
    }

    internal val `lambda$_728875727`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    /**
     * The LazyItemScope receiver means this can only be emitted as lazy list item content;
     * fillMaxWidth stretches the bar across the list's width.
     */
    internal val `lambda$_1874492934`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
