package me.showmax.tv.ui

/** Click of one OptionPanel row: hands the row's option to [onPick]. */
internal class OptionPanelItemClick(
    private val onPick: (Any?) -> Unit,
    private val option: Any?,
) : () -> Unit {
    override fun invoke() = onPick(option)
}
