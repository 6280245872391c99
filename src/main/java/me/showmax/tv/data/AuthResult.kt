package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names are capitalized to match the serialized field names exactly.
 */
@Serializable
data class AuthResult(
    @SerialName("AccessToken") val accessToken: String,
    @SerialName("User") val user: EmbyUser,
)
