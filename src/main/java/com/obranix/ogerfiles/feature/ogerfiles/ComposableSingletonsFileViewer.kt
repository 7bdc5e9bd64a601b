package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

// Shared composable lambdas used by the file viewer screen.
object `ComposableSingletons$FileViewer` {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these text lambdas
     * fit only such slots. The receiverless ones further down suit slots such as titles, body text
     * or field labels.
     */
    internal val `lambda$_330576976`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.download))
    }

    internal val `lambda$_64816958`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.prepare_share))
    }

    internal val `lambda$_1524118719`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.copy_link))
    }

    internal val `lambda$2082549036`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.edit_details))
    }

    internal val `lambda$_269950955`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_file))
    }

    internal val `lambda$43748228`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }

    internal val `lambda$_829917374`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Same string as the RowScope variant above, but without a receiver, so it can fill a slot
     * that takes a plain composable.
     */
    internal val `lambda$_2095658979`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_file))
    }

    internal val `lambda$_385008132`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_confirm))
    }

    internal val `lambda$_574929234`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    internal val `lambda$1584154860`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_144084473`: @Composable () -> Unit = {
        Text(stringResource(R.string.edit_details))
    }

    internal val `lambda$1949462166`: @Composable () -> Unit = {
        Text(stringResource(R.string.filename))
    }

    internal val `lambda$1817823615`: @Composable () -> Unit = {
        Text(stringResource(R.string.tags))
    }

    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts; Share has no direction, so it
     * comes from the plain Filled set.
     */
    internal val `lambda$_1957594991`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    /**
     * contentDescription is what screen readers announce; stringResource resolves it during
     * composition, so a locale change is picked up on recomposition.
     */
    internal val `lambda$_514195772`: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share))
    }

    internal val `lambda$_1707992261`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(R.string.open_with))
    }
}
