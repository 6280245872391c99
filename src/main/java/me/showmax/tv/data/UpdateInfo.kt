package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * A published app update. url is absolute for a release; for a beta it is a path on the server,
 * fetched with the user's token (see Emby.updateDownload).
 */
@Serializable
data class UpdateInfo(
    val version_code: Int = 0,
    val version_name: String = "",
    val url: String = "",
    val notes: String? = null,
    val beta: Boolean = false,
)
