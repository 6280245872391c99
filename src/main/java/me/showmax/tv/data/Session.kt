package me.showmax.tv.data

import android.content.Context
import java.util.UUID

/**
 * The saved sign-in, kept in the app's SharedPreferences: server domain, token, user and the
 * chosen language. Every read goes to the preferences, so all instances see the same values.
 */
class Session(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun str(key: String) = prefs.getString(key, "").orEmpty()
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /** The server, normalized by [normalizeDomain] (scheme, no trailing slash). */
    var domain: String
        get() = str("domain")
        set(v) = put("domain", v)

    /** Base URL of the server; paths such as "/emby/..." are appended to it. */
    val baseUrl: String get() = domain

    var token: String
        get() = str("token")
        set(v) = put("token", v)

    var userId: String
        get() = str("user_id")
        set(v) = put("user_id", v)

    var userName: String
        get() = str("user_name")
        set(v) = put("user_name", v)

    /** A random id made on first use and kept for this installation. */
    val deviceId: String
        get() = str("device_id").ifEmpty { UUID.randomUUID().toString().also { put("device_id", it) } }

    /** "system", "ar" or "en". */
    val language: String get() = prefs.getString("language", "system") ?: "system"

    fun setLanguage(code: String) = put("language", code)

    val loggedIn: Boolean get() = domain.isNotEmpty() && token.isNotEmpty() && userId.isNotEmpty()

    /** Forgets the account; the domain and language stay for the next sign-in. */
    fun logout() {
        prefs.edit().remove("token").remove("user_id").remove("user_name").apply()
    }

    companion object {
        /** "demo.example.com/" → "http://demo.example.com"; blank input gives "". */
        fun normalizeDomain(input: String): String {
            val d = input.trim().trimEnd('/')
            if (d.isEmpty()) return ""
            return if (d.contains("://")) d else "http://$d"
        }
    }
}
