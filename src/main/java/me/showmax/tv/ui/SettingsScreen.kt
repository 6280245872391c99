package me.showmax.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import me.showmax.tv.BuildConfig
import me.showmax.tv.R
import me.showmax.tv.data.Subscription

/** Settings: account, subscription, server, language, sign-out and updates. */
@Composable
fun SettingsScreen(state: MainState, onSignedOut: () -> Unit, onLanguageChanged: () -> Unit) {
    // Dependencies come from the composition local, so this screen uses the same session and emby
    // objects as the rest of the UI tree.
    val deps = LocalDeps.current
    // Scroll animations and the sign-out and update-check calls are launched in this scope because
    // they are suspending.
    val scope = rememberCoroutineScope()
    // True while a check is in flight; it disables the check button and swaps its label, so
    // repeated presses cannot start overlapping checks.
    var checking by remember { mutableStateOf(false) }
    // Starts false and stays false until a finished check finds nothing newer, so the up-to-date
    // line never shows before a check.
    var upToDate by remember { mutableStateOf(false) }
    // Prefer the freshly-fetched update, fall back to the cached one.
    val myUpdate = (state.myUpdate ?: state.config?.update)?.takeIf { it.version_code > BuildConfig.VERSION_CODE }
    // Scroll back to the top when focus leaves the screen, and when it lands on the language row.
    val scrollState = androidx.compose.foundation.rememberScrollState()
    Column(
        verticalArrangement = Arrangement.spacedBy(22.dp),
        modifier = Modifier
            .onFocusChanged {
                // Focus moving between children of this column keeps hasFocus true, so the scroll
                // only resets when focus leaves the column entirely.
                if (!it.hasFocus) {
                    scope.launch { scrollState.animateScrollTo(0) }
                }
            }
            .verticalScroll(scrollState)
            .padding(horizontal = 48.dp, vertical = 24.dp),
    ) {
        Setting(stringResource(R.string.account), deps.session.userName)
        // Subscription journey: how long is left on the plan.
        JourneySetting()
        Setting(stringResource(R.string.server), deps.session.domain)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.language), color = Brand.muted, fontSize = 16.sp)
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.onFocusChanged {
                    if (it.hasFocus) scope.launch { scrollState.animateScrollTo(0) }
                },
            ) {
                // Each pair is the code stored in the session and its label; the current language
                // gets a filled Button and the others get an OutlinedButton.
                listOf("system" to R.string.lang_system, "ar" to R.string.lang_ar, "en" to R.string.lang_en)
                    .forEach { (code, label) ->
                        val select = {
                            // Only act on an actual change of language.
                            if (deps.session.language != code) {
                                // The new code is saved before onLanguageChanged runs, so the
                                // callback already sees it in the session.
                                deps.session.setLanguage(code)
                                onLanguageChanged()
                            }
                        }
                        if (deps.session.language == code) {
                            Button(onClick = select) { Text(stringResource(label)) }
                        } else {
                            OutlinedButton(onClick = select) { Text(stringResource(label)) }
                        }
                    }
            }
        }
        Button(
            onClick = {
                scope.launch {
                    // Each step is awaited in turn, so onSignedOut runs only after both logout
                    // calls have returned.
                    deps.emby.logout()
                    deps.session.logout()
                    onSignedOut()
                }
            },
            colors = ButtonDefaults.colors(containerColor = Brand.surface),
            modifier = Modifier.width(220.dp),
        ) { Text(stringResource(R.string.sign_out)) }

        // ── Update ──────────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The version row always shows, whether or not an update exists.
            Setting(stringResource(R.string.version), BuildConfig.VERSION_NAME)
            if (myUpdate != null) {
                // Newer release: show it and offer the Update button.
                Text(
                    stringResource(R.string.update_body, myUpdate.version_name),
                    color = Brand.accentSoft,
                    fontSize = 16.sp,
                )
                // This only clears state.updateDismissed; the screen does nothing else with the
                // update itself.
                Button(onClick = { state.updateDismissed = false }) {
                    Text(stringResource(R.string.update_title))
                }
            } else {
                // Only shown once a check confirms there's no update.
                if (upToDate) Text(stringResource(R.string.up_to_date), color = Brand.muted, fontSize = 16.sp)
                OutlinedButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            // Re-pull the live config and the update info.
                            val cfg = deps.emby.appConfigOrNull()
                            // A null result or an equal config leaves config, cache and
                            // configVersion as they were; only a different config clears the cache
                            // and bumps the counter.
                            if (cfg != null && cfg != state.config) {
                                state.config = cfg
                                state.cache.clear()
                                state.configVersion++
                            }
                            // A null result keeps the previous state.myUpdate rather than erasing
                            // it.
                            deps.emby.myUpdate()?.let { state.myUpdate = it }
                            // This is cleared on every check, even when nothing newer was found.
                            state.updateDismissed = false
                            // Uses the same rule as myUpdate: up to date only when neither the
                            // fresh nor the cached update has version_code above this build's.
                            upToDate = !((state.myUpdate ?: state.config?.update)
                                ?.let { it.version_code > BuildConfig.VERSION_CODE } == true)
                            // It is reset only after both fetches return, so the button stays
                            // disabled for the whole check.
                            checking = false
                        }
                    },
                    enabled = !checking,
                ) { Text(stringResource(if (checking) R.string.checking_updates else R.string.check_updates)) }
            }
        }
    }
}

/**
 * This is a muted label over a larger bold value; JourneySetting repeats the same styling for its
 * own rows.
 */
@Composable
private fun Setting(label: String, value: String) {
    Column {
        Text(label, color = Brand.muted, fontSize = 16.sp)
        Text(value, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** How long is left on the plan, next to the account. */
@Composable
private fun JourneySetting() {
    val emby = LocalDeps.current.emby
    var sub by remember { mutableStateOf<Subscription?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs this once while the composable stays in composition, so recomposition does
    // not fetch the subscription again.
    LaunchedEffect(Unit) {
        sub = emby.subscription()
        // This is set even when subscription() returns null, so the text moves on from loading to
        // the unknown message.
        loaded = true
    }
    // end is read as year-month-day; a missing or unparsable value gives null, which selects
    // journey_unknown below.
    val date = sub?.end?.let { end ->
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(end) }.getOrNull()
    }
    // The order matters, because loading wins over everything and a parsed date is needed before
    // journey_ends can be formatted with slashes.
    val text = when {
        !loaded -> stringResource(R.string.loading)
        date == null -> stringResource(R.string.journey_unknown)
        else -> stringResource(R.string.journey_ends, SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date))
    }
    Column {
        Text(stringResource(R.string.journey), color = Brand.muted, fontSize = 16.sp)
        Text(text, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // With no subscription, or a null daysLeft, no status line is drawn.
        sub?.daysLeft()?.let { d ->
            val (msg, color) = when {
                // A negative count means the plan has already expired, so it is negated for
                // display; for example, d = -3 shows 3.
                d < 0 -> stringResource(R.string.journey_expired, -d) to Color(0xFFFF6B6B)
                d == 0 -> stringResource(R.string.journey_today) to Color(0xFFFFB86B)
                // From 1 to 14 days the text is amber, so d = 7 is amber, and from 15 days it is
                // green, so d = 30 is green; both use the same journey_left string.
                d <= 14 -> stringResource(R.string.journey_left, d) to Color(0xFFFFB86B)
                else -> stringResource(R.string.journey_left, d) to Color(0xFF4ADE80)
            }
            // This uses the smaller size, like the labels, under the bold end-date line.
            Text(msg, color = color, fontSize = 16.sp)
        }
    }
}
