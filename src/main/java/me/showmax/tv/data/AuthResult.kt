package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Property names are capitalized to match the serialized field names exactly.
 */
@Serializable
data class AuthResult(
    val AccessToken: String,
    val User: EmbyUser,
)
