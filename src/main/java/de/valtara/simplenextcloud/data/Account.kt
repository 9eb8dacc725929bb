package de.valtara.simplenextcloud.data

import android.content.Context
import java.security.MessageDigest

/** A signed-in Nextcloud user with the app password handed over by the login flow. */
data class Account(val serverUrl: String, val username: String, val appPassword: String)

/** Keeps the one signed-in account in the app's private preferences. */
class AccountStore(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun load(): Account? {
        val server = preferences.getString("server", null) ?: return null
        return Account(server, preferences.getString("user", "")!!, preferences.getString("password", "")!!)
    }

    fun save(account: Account) {
        preferences.edit().putString("server", account.serverUrl).putString("user", account.username)
            .putString("password", account.appPassword).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}

/** A stable, opaque key for one account on one server. */
fun cacheIdentity(account: Account): String =
    MessageDigest.getInstance("SHA-256")
        .digest("${NextcloudPath.normalizeServerUrl(account.serverUrl)}\n${account.username}".toByteArray())
        .joinToString("") { "%02x".format(it) }

/** Paths are relative to the user's files root, without leading or trailing slashes. */
object NextcloudPath {
    fun child(parent: String, name: String): String =
        listOf(parent.trim('/'), name.trim('/')).filter { it.isNotEmpty() }.joinToString("/")

    fun normalizeServerUrl(url: String): String =
        url.trim().trimEnd('/').let { if ("://" in it) it else "https://$it" }
}
