/*
 * Shows a TV login screen that collects a server domain, username and password, then signs in
 * against Emby. The domain field starts from the saved session domain. Submitting checks the
 * inputs, writes the normalized host to the session and calls login in a coroutine. On success it
 * stores the token and user details and calls onLoggedIn; on failure it keeps a string-resource id
 * that is shown under the fields. The shared busy flag blocks a second submit while a login is
 * running, and the private Field composable draws each labelled, single-line input with a border
 * that changes when it has focus.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import me.showmax.tv.R
import me.showmax.tv.data.EmbyException
import me.showmax.tv.data.Session

/**
 * Emby login with big, TV-sized fields.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The session gives the starting domain and receives the login result; emby performs the login
    // call.
    val deps = LocalDeps.current
    // The domain is read from the session only when this state is first remembered, so later edits
    // stay local until submit writes them back.
    var domain by remember { mutableStateOf(deps.session.domain) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds a string resource id rather than text, so the message is resolved with stringResource
    // when it is drawn; null means no message.
    var error by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Both the button and the password field's Done action call this one function, so validation
    // and the busy check happen in one place.
    fun submit() {
        // Done on the password field bypasses the disabled button, so a running login is checked
        // here too.
        if (busy) return
        val host = Session.normalizeDomain(domain)
        // An empty normalized host or a blank username, for example "   ", shows err_fields
        // without any network call; an empty password is allowed through.
        if (host.isEmpty() || user.isBlank()) {
            error = R.string.err_fields
            return
        }
        // Busy is set before the coroutine starts, so the button is disabled at once and any
        // repeat call returns at the guard above.
        busy = true
        // Clears the previous message so it does not stay visible while the new attempt runs.
        error = null
        scope.launch {
            // The host is saved before the login call, so it remains in the session even if the
            // login fails.
            deps.session.domain = host
            // The username is trimmed but the password is sent exactly as typed; runCatching turns
            // any exception from login into the failure branch.
            runCatching { deps.emby.login(user.trim(), pass) }
                .onSuccess {
                    // The token and user fields are all written before onLoggedIn runs, so the
                    // next screen sees a complete session.
                    deps.session.token = it.accessToken
                    deps.session.userId = it.user.id
                    deps.session.userName = it.user.name
                    onLoggedIn()
                }
                .onFailure {
                    // Only an EmbyException with code 401 maps to err_login; a 500 code or any
                    // other exception type maps to err_server.
                    error = if (it is EmbyException && it.code == 401) R.string.err_login
                    else R.string.err_server
                }
            // Runs after either branch, including after onLoggedIn has returned.
            busy = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF13265A), Brand.background), radius = 1400f)),
        contentAlignment = Alignment.Center,
    ) {
        // The fixed 460 dp width keeps the form narrow and centred on a wide TV screen.
        Column(
            modifier = Modifier.width(460.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val logo = painterResource(R.drawable.brand_logo)
            // Text wordmark when the logo drawable is only a tiny stand-in.
            if (logo.intrinsicSize.width > 8f) {
                Image(
                    painter = logo,
                    contentDescription = "SHOWMAX",
                    modifier = Modifier.height(72.dp).fillMaxWidth(),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    "SHOWMAX",
                    color = Brand.text,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 4.sp,
                )
            }
            Text(stringResource(R.string.login_title), color = Brand.muted, fontSize = 18.sp)

            // Domain entry stays LTR (it's a URL).
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Field(
                    value = domain,
                    onValueChange = { domain = it },
                    label = stringResource(R.string.domain),
                    placeholder = "https://",
                    keyboardType = KeyboardType.Uri,
                )
            }
            // Uses Field's defaults: the Text keyboard and the Next IME action.
            Field(value = user, onValueChange = { user = it }, label = stringResource(R.string.username))
            // isPassword masks the input and also selects the Password keyboard through Field's
            // default; Done starts submit.
            Field(
                value = pass,
                onValueChange = { pass = it },
                label = stringResource(R.string.password),
                isPassword = true,
                imeAction = ImeAction.Done,
                onDone = { submit() },
            )

            error?.let {
                Text(stringResource(it), color = Color(0xFFFF6B6B), fontSize = 15.sp)
            }
            // Disabled while busy, and the label switches to the signing-in text until the
            // coroutine resets busy.
            Button(onClick = { submit() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(
                    stringResource(if (busy) R.string.signing_in else R.string.sign_in),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 17.sp,
                )
            }
        }
    }
}

/**
 * keyboardType's default depends on isPassword, so callers get the Password keyboard without
 * passing it; only onDone is wired to a keyboard action.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // Local to each Field; updated by the text field's focus callback and used only to choose the
    // border colour.
    var focused by remember { mutableStateOf(false) }
    Column {
        Text(label, color = Brand.muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brand.surface, RoundedCornerShape(10.dp))
                .border(
                    width = 2.dp,
                    color = if (focused) Color.White else Color(0x22FFFFFF),
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When a placeholder is given, it is drawn whenever the field is shown, whether or not
            // it has text, and sits beside the input rather than behind it.
            if (placeholder != null) {
                Text(placeholder, color = Brand.muted, fontSize = 18.sp)
            }
            // Single-line input that takes its value and change handler from the caller, so the
            // state lives in LoginScreen; autocorrect is turned off for every field.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = Brand.text, fontSize = 18.sp),
                cursorBrush = SolidColor(Color.White),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction, autoCorrectEnabled = false),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
            )
        }
    }
}
