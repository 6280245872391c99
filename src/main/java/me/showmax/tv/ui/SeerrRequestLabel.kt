/*
 * Renders the request button's text in a row, localized through deps: a TV item whose availability
 * is 4 gets the remaining-seasons wording, and anything else gets the plain request wording.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import me.showmax.tv.data.SeerrMedia

@Composable
internal fun RowScope.SeerrRequestLabel(m: SeerrMedia, deps: AppDeps) = Text(
    when {
        // Some seasons are already there; offer the remaining ones.
        m.isTv && m.availability == 4 -> localized(
            deps,
            "طلب المواسم المتبقية",
            "Request more",
        )

        else -> localized(deps, "طلب", "Request")
    },
)
