/*
 * Binds the activity so callers can request playback by id and position.
 */
package me.showmax.tv

internal class AppPlay(
    private val activity: MainActivity,
) : (String, Long) -> Unit {
    override fun invoke(id: String, position: Long) {
        MainActivity.appPlay(activity, id, position)
    }
}
