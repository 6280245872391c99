package me.showmax.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that loads the next page when `true` is emitted and items are already present. */
internal class BrowseGridFlowCollector(
    private val state: BrowseState,
    private val deps: AppDeps,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission or an empty list never triggers a load.
        if (!value || state.items.isEmpty()) return
        // Load failures are swallowed, so this collector keeps running and a later true can try
        // again.
        runCatching { state.loadMore(deps.emby) }
    }
}
