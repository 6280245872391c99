package me.showmax.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import me.showmax.tv.R

/** Full-screen placeholder while a screen loads: the brand logo, or the loading text. */
@Composable
fun Splash() {
    Box(Modifier.fillMaxSize().background(Brand.background), contentAlignment = Alignment.Center) {
        val logo = painterResource(R.drawable.brand_logo)
        // A logo 8 px wide or less is only a stand-in drawable, as on the other screens.
        if (logo.intrinsicSize.width > 8f) {
            Image(logo, null, Modifier.height(56.dp), contentScale = ContentScale.Fit)
        } else {
            Text(stringResource(R.string.loading), color = Brand.muted, fontSize = 18.sp)
        }
    }
}

/** The line shown in place of an empty list. */
@Composable
fun EmptyHint() {
    Text(stringResource(R.string.no_items), color = Brand.muted, fontSize = 17.sp, modifier = Modifier.padding(vertical = 24.dp))
}

/** A filter chip: filled with the accent while [selected], white while focused. */
@Composable
fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Brand.accent else Brand.surface,
            contentColor = Brand.text,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Text(label, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
}

/** A round outlined icon button, like the See-all circle. */
@Composable
fun RoundIcon(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        border = ClickableSurfaceDefaults.border(border = Border(BorderStroke(2.dp, Color.White), shape = CircleShape)),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, Modifier.size(24.dp))
        }
    }
}

/** A one-line text field that takes focus when shown, with [hint] while empty and a close button. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, hint: String, onClose: () -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { focus.requestFocus() } }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.width(520.dp)
                .background(Brand.surface, RoundedCornerShape(28.dp))
                .border(2.dp, Color(0x22FFFFFF), RoundedCornerShape(28.dp))
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            if (value.isEmpty()) Text(hint, color = Brand.muted, fontSize = 18.sp)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = Brand.text, fontSize = 18.sp),
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier.focusRequester(focus),
            )
        }
        RoundIcon(Icons.Filled.Close, null, onClose)
    }
}

/** Moves focus to the requester [target] gives when [key] is pressed inside this element. */
fun Modifier.focusOnKey(key: Key, target: () -> FocusRequester): Modifier = onPreviewKeyEvent {
    if (it.type != KeyEventType.KeyDown || it.key != key) return@onPreviewKeyEvent false
    // The key is consumed only when the target took focus; otherwise focus moves as usual.
    runCatching { target().requestFocus() }.isSuccess
}
