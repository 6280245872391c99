/*
 * Pairs separate movie and tv quota parts, each defaulting to a new QuotaPart when its key is
 * absent.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrQuota(val movie: QuotaPart = QuotaPart(), val tv: QuotaPart = QuotaPart())
