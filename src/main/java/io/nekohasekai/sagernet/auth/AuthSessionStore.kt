/*
 * Keeps the signed-in session in a private SharedPreferences file and rebuilds it on request. save
 * writes all four fields in one edit, and the getters read them back as empty strings or false
 * when unset. currentSession returns null unless both token and auth data are non-blank, so a
 * stored email alone counts as logged out. clear wipes the whole file, which also erases the
 * local-profiles-cleaned marker.
 */
package io.nekohasekai.sagernet.auth

import android.content.Context

class AuthSessionStore(context: Context) {

    /**
     * Uses the application context, so the store keeps no reference to a shorter-lived Activity
     * context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE,
    )

    val token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()

    val authData: String
        get() = prefs.getString(KEY_AUTH_DATA, "").orEmpty()

    val email: String
        get() = prefs.getString(KEY_EMAIL, "").orEmpty()

    val isAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)

    fun hasLogin(): Boolean = token.isNotBlank() && authData.isNotBlank()

    fun currentSession(): AuthSession? {
        if (!hasLogin()) return null
        return AuthSession(
            token = token,
            authData = authData,
            email = email,
            isAdmin = isAdmin,
        )
    }

    /**
     * apply() writes to disk in the background, but the getters see the new values immediately.
     */
    fun save(session: AuthSession) {
        prefs.edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_AUTH_DATA, session.authData)
            .putString(KEY_EMAIL, session.email)
            .putBoolean(KEY_IS_ADMIN, session.isAdmin)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Matches case-insensitively, so stored "Foo" matches "foo"; a blank stored marker never
     * matches, and neither does a null email.
     */
    fun isLocalProfilesCleanedFor(email: String?): Boolean {
        val cleanedEmail = prefs.getString(KEY_LOCAL_PROFILES_CLEANED_EMAIL, "").orEmpty()
        return cleanedEmail.isNotBlank() && cleanedEmail.equals(email, ignoreCase = true)
    }

    fun markLocalProfilesCleaned(email: String?) {
        prefs.edit().putString(KEY_LOCAL_PROFILES_CLEANED_EMAIL, email).apply()
    }

    companion object {
        private const val PREF_NAME = "auth_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_AUTH_DATA = "auth_data"
        private const val KEY_EMAIL = "email"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_LOCAL_PROFILES_CLEANED_EMAIL = "local_profiles_cleaned_email"
    }
}
