/*
 * Shows a sign-in form that hands the server, username and password to Authenticator.login. The
 * submit lambda is shared by the button and the password field's Done action. A signingIn flag
 * blocks a second submit, disables the fields and shows a progress bar while the call runs. When
 * the call returns, onLoggedIn runs. An AuthFailure or IOException instead becomes a string
 * resource id shown in red under the fields.
 */
package com.obranix.ogerfiles.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.auth.AuthFailure
import com.obranix.ogerfiles.core.auth.Authenticator
import com.obranix.ogerfiles.core.auth.messageRes
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Sign-in screen. The server field starts from [serverBaseUrl]; [onLoggedIn] runs once the
 * authenticator has stored the session.
 */
@Composable
fun LoginRoute(
    authenticator: Authenticator,
    serverBaseUrl: String,
    onLoggedIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable survives rotation and process recreation. serverBaseUrl only seeds the
    // first value, so a later change to the parameter does not replace what the user typed.
    var server by rememberSaveable { mutableStateOf(serverBaseUrl) }
    // The raw text is passed on; login trims the username itself.
    var username by rememberSaveable { mutableStateOf("") }
    // The password is kept only while the screen is composed, not in saved state.
    var password by remember { mutableStateOf("") }
    // True from submit until the launched call finishes. It gates submit and every input.
    var signingIn by remember { mutableStateOf(false) }
    // Holds a string resource id, not text, so the message is resolved in the current locale when
    // shown.
    var errorRes by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // The check on signingIn drops a second tap or Done that arrives before the first call ends.
    val submit: () -> Unit = {
        if (!signingIn) {
            signingIn = true
            // Clears any old message, so the next result replaces it instead of being shown
            // alongside it.
            errorRes = null
            // The coroutine belongs to this composition, so leaving the screen cancels a login
            // that is still running.
            scope.launch {
                try {
                    authenticator.login(server, username, password)
                    // Reached only if login returned without throwing, that is, after the session
                    // was stored.
                    onLoggedIn()
                } catch (e: AuthFailure) {
                    // Each AuthFailure subtype maps to its own message through messageRes.
                    errorRes = e.messageRes()
                } catch (_: IOException) {
                    // Network errors share one message; exception types other than these two are
                    // not caught here.
                    errorRes = R.string.login_error_network
                } finally {
                    // Runs on success, failure and cancellation alike, so the form never stays
                    // locked.
                    signingIn = false
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.login_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.login_subtitle),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The field is disabled while signing in, so the values sent cannot change during the
        // request.
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !signingIn,
            label = { Text(stringResource(R.string.login_server)) },
            supportingText = { Text(stringResource(R.string.login_server_footer)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !signingIn,
            label = { Text(stringResource(R.string.login_username)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        // ImeAction.Done with onDone calls the same submit as the button, guard included.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !signingIn,
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
        // Shown only while errorRes is non-null; submit sets it back to null.
        errorRes?.let { res ->
            Text(
                text = stringResource(res),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Visible only for the duration of one login call.
        if (signingIn) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Also disabled while signingIn, matching the guard inside submit.
        Button(
            onClick = submit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !signingIn,
        ) {
            Text(stringResource(R.string.login_submit))
        }
    }
}
