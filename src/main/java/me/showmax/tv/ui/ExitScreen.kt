/*
 * Three full-screen TV screens share one pill button helper: an exit confirmation dialog that can
 * offer to resume an item, a lock screen with recheck and sign-out, and a forced-update lock
 * screen. Each screen waits one frame after it is first composed, then moves focus to its primary
 * button through a FocusRequester, so focus-based navigation starts on that button. The two lock
 * screens take over Back to finish the activity, while the dialog sends any dismissal to onStay.
 * The update screen passes its progress and status state holders to UpdateStarter and shows
 * whatever values they hold.
 */
package me.showmax.tv.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.R
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item
import me.showmax.tv.data.UpdateInfo

/**
 * Exit confirmation dialog. Focus starts on "Continue watching" when there's
 * a resume target, otherwise on "Stay". The resume item's backdrop is shown
 * dimmed behind the content.
 */
@Composable
fun ExitScreen(
    resumeItem: Item?,
    onStay: () -> Unit,
    onResume: (Item) -> Unit,
) {
    // The current context is cast to Activity so that the Leave button can call finish() on it.
    val activity = LocalContext.current as Activity
    val emby = LocalDeps.current.emby
    // One requester is attached to Continue when resumeItem is non-null and to Stay otherwise, so
    // exactly one button holds it and the focus request below always has a target.
    val continueFocus = remember { FocusRequester() }

    // The logo alpha swings between 0.55 and 1, taking 1400 ms each way with Reverse, so one full
    // fade out and back takes 2800 ms.
    val pulse = rememberInfiniteTransition(label = "exit").animateFloat(
        initialValue = 0.55f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    // A Back press or a tap outside dismisses the dialog through onStay. Turning off the platform
    // default width lets the content fill the screen instead of a narrow dialog window.
    Dialog(onDismissRequest = onStay, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Runs once when the dialog content is first composed. Waiting one frame lets the
        // focusRequester modifier attach before requestFocus is called, and runCatching absorbs
        // the exception requestFocus throws if no node is attached yet.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            runCatching { continueFocus.requestFocus() }
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Brand.background),
        ) {
            // Backdrop: the resume item's backdrop, dimmed.
            resumeItem?.let { item ->
                AsyncImage(
                    model = emby.backdropUrl(item),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().alpha(0.45f),
                    contentScale = ContentScale.Crop,
                )
            }
            // A scrim over the backdrop fades from 55% to 85% to a fully opaque background from
            // top to bottom, so the text stays readable. It is drawn even when there is no
            // backdrop.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Brand.background.copy(alpha = 0.55f),
                            Brand.background.copy(alpha = 0.85f),
                            Brand.background,
                        ),
                    ),
                ),
            )
            // widthIn caps the column at 720 dp on wide screens, and the padding is applied inside
            // that cap.
            Column(
                modifier = Modifier.align(Alignment.Center).widthIn(max = 720.dp).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val logo = painterResource(R.drawable.brand_logo)
                // A painter with no intrinsic size reports a NaN width, and NaN > 8f is false.
                // Such a logo, or one 8 px wide or less, is skipped rather than drawn.
                if (logo.intrinsicSize.width > 8f) {
                    Image(
                        painter = logo,
                        contentDescription = null,
                        modifier = Modifier.height(54.dp).alpha(pulse.value),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(
                    stringResource(R.string.exit_title),
                    color = Brand.text,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Names the resume target by seriesName, falling back to name when seriesName is
                // null. Longer text is cut to two lines with an ellipsis.
                Text(
                    if (resumeItem != null) stringResource(R.string.exit_resume_hint, resumeItem.seriesName ?: resumeItem.name)
                    else stringResource(R.string.exit_hint),
                    color = Brand.muted,
                    fontSize = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Continue appears only when there is a resume target, and it passes that same
                    // item to onResume.
                    if (resumeItem != null) {
                        ExitButton(
                            icon = Icons.Filled.PlayArrow,
                            label = stringResource(R.string.exit_continue),
                            modifier = Modifier.focusRequester(continueFocus),
                            highlighted = true,
                            onClick = { onResume(resumeItem) },
                        )
                    }
                    // Stay gets the focus requester and the accent color only when there is no
                    // Continue button.
                    ExitButton(
                        icon = Icons.Filled.Home,
                        label = stringResource(R.string.exit_stay),
                        modifier = if (resumeItem == null) Modifier.focusRequester(continueFocus) else Modifier,
                        highlighted = resumeItem == null,
                        onClick = onStay,
                    )
                    // Finishing the activity leaves the app directly, without calling onStay or
                    // onResume.
                    ExitButton(
                        icon = Icons.AutoMirrored.Filled.ExitToApp,
                        label = stringResource(R.string.exit_leave),
                        onClick = { activity.finish() },
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped TV button used by all three screens. It grows to 1.08 scale on focus and turns
 * white with black content. When unfocused, highlighted buttons use the accent container and the
 * others a translucent one.
 */
@Composable
private fun ExitButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) sets a 50 percent corner radius, which fully rounds the short sides.
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = ButtonDefaults.scale(focusedScale = 1.08f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = if (highlighted) Brand.accent else Color(0x33FFFFFF),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        // The leading spaces put a gap between the icon and the label.
        Text("  $label", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Terminal lock screen. The only options are re-checking for an unlocking
 * update, signing out, or leaving the app.
 */
@Composable
fun JourneyEndedScreen(
    checkingUpdate: Boolean,
    onRecheck: () -> Unit,
    onSignOut: () -> Unit,
) {
    val activity = LocalContext.current as Activity
    val recheckFocus = remember { FocusRequester() }
    // This uses the same one-frame wait as the exit dialog, here to focus Recheck. Because the key
    // is Unit, it runs only once.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { recheckFocus.requestFocus() }
    }
    // Back leaves the app instead of returning to the screens behind this one.
    BackHandler(enabled = true) { activity.finish() }

    // The logo glow moves between 0.6 and 1 alpha, taking 1800 ms each way.
    val glow = rememberInfiniteTransition(label = "ended").animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1800), repeatMode = RepeatMode.Reverse),
        label = "glow",
    )
    // A radial gradient runs from a fixed centre color out to Brand.background over a 1300 px
    // radius.
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.radialGradient(
                colors = listOf(Color(0xFF13203F), Brand.background),
                radius = 1300f,
            ),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val logo = painterResource(R.drawable.brand_logo)
            if (logo.intrinsicSize.width > 8f) {
                Image(
                    painter = logo, contentDescription = null,
                    modifier = Modifier.height(56.dp).alpha(glow.value),
                    contentScale = ContentScale.Fit,
                )
            }
            Text(stringResource(R.string.journey_ended_title), color = Brand.text, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.journey_ended_body),
                color = Brand.muted, fontSize = 18.sp, lineHeight = 28.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While checkingUpdate is true, only the label changes to the checking text. The
                // button keeps its onClick, so presses still reach onRecheck.
                ExitButton(
                    icon = Icons.Filled.Refresh,
                    label = stringResource(if (checkingUpdate) R.string.checking_updates else R.string.journey_recheck),
                    modifier = Modifier.focusRequester(recheckFocus),
                    highlighted = true,
                    onClick = onRecheck,
                )
                // This screen only forwards the click; the actual sign-out is left to the caller.
                ExitButton(
                    icon = Icons.Filled.Person,
                    label = stringResource(R.string.sign_out),
                    onClick = onSignOut,
                )
                ExitButton(
                    icon = Icons.AutoMirrored.Filled.ExitToApp,
                    label = stringResource(R.string.exit_leave),
                    onClick = { activity.finish() },
                )
            }
        }
    }
}

/**
 * Forced-update lock screen. There is no skip option: the only choices are
 * updating now or leaving the app.
 */
@Composable
fun ForcedUpdateScreen(update: UpdateInfo?) {
    val activity = LocalContext.current as Activity
    val emby = LocalDeps.current.emby
    val scope = rememberCoroutineScope()
    // A null progress hides the download line. Once set, it is a fraction shown as a whole
    // percent, so 0.427 appears as 42.
    val progress = remember { androidx.compose.runtime.mutableStateOf<Float?>(null) }
    // Holds a string resource id, and the status line is shown only while it is non-null.
    val status = remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }
    val updateFocus = remember { FocusRequester() }
    // Runs once and focuses Update now after one frame, so the button is selected as soon as the
    // screen appears.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { updateFocus.requestFocus() }
    }
    // Back leaves the app instead of returning to the screens behind this one.
    BackHandler(enabled = true) { activity.finish() }
    // Keyed on its inputs so the same starter is reused across recompositions unless the update,
    // activity, scope or emby change. Without an update the button does nothing.
    val startUpdate: () -> Unit = remember(update, activity, scope, emby) {
        // UpdateStarter receives both state holders, so whatever it writes to them recomposes the
        // progress and status lines below. A null update falls back to an empty lambda.
        update?.let { UpdateStarter(activity, scope, status, progress, emby, it) } ?: {}
    }
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.radialGradient(
                colors = listOf(Color(0xFF13203F), Brand.background),
                radius = 1300f,
            ),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val logo = painterResource(R.drawable.brand_logo)
            // Uses the same size guard as the other screens, but this logo is not animated.
            if (logo.intrinsicSize.width > 8f) {
                Image(painter = logo, contentDescription = null, modifier = Modifier.height(56.dp), contentScale = ContentScale.Fit)
            }
            Text(stringResource(R.string.forced_update_title), color = Brand.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.forced_update_body), color = Brand.muted, fontSize = 18.sp, lineHeight = 28.sp, textAlign = TextAlign.Center)
            // The release notes are shown only when they are present and not blank.
            update?.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Brand.text, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
            // toInt truncates the percent, so 0.999 shows as 99 until progress reaches 1.0.
            progress.value?.let { f -> Text(stringResource(R.string.update_downloading, (f * 100).toInt()), color = Brand.accentSoft, fontSize = 16.sp) }
            // Because status holds a resource id, stringResource resolves it here on each
            // recomposition. The line is drawn in its own color.
            status.value?.let { Text(stringResource(it), color = Color(0xFFFFB86B), fontSize = 15.sp, textAlign = TextAlign.Center) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                ExitButton(
                    icon = Icons.Filled.Refresh,
                    label = stringResource(R.string.update_now),
                    modifier = Modifier.focusRequester(updateFocus),
                    highlighted = true,
                    onClick = startUpdate,
                )
                // There is no skip option: Leave finishes the activity, the same as Back.
                ExitButton(
                    icon = Icons.AutoMirrored.Filled.ExitToApp,
                    label = stringResource(R.string.exit_leave),
                    onClick = { activity.finish() },
                )
            }
        }
    }
}
