/*
 * Calls activity.reportNow every ten seconds until the scope is cancelled.
 */
package me.showmax.tv.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class ReportLoop(private val activity: PlayerActivity) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Waits first, so nothing is reported at start.
            delay(10_000)
            activity.reportNow()
        }
    }
}
