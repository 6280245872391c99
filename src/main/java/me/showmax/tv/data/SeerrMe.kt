/*
 * Decodes a quota plus a list of media requests; either absent key decodes to its default.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrMe(
    val quota: SeerrQuota = SeerrQuota(),
    val requests: List<SeerrMedia> = emptyList(),
)
