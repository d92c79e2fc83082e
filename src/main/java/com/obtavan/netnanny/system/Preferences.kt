/*
 * Wraps the default SharedPreferences with typed put, get and remove by key. Getters return null
 * for missing keys instead of a default that looks like a stored value.
 */
package com.obtavan.netnanny.system

import androidx.preference.PreferenceManager

object Preferences : ContextAware() {

    inline fun <reified T> put(key: String, value: T) = set(key, value)

    /**
     * Reified so the when can branch on the value's runtime type; only String, Int, Long and
     * Boolean are stored, and any other type throws.
     */
    inline operator fun <reified T> set(key: String, value: T) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                else -> throw Exception("Not implemented")
            }
            // apply commits the edit to memory at once and writes it to disk in the background.
            apply()
        }
    }

    fun getString(key: String): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

    fun getLong(key: String): Long? =
        PreferenceManager.getDefaultSharedPreferences(context).let {
            if (it.contains(key)) it.getLong(key, 0L) else null
        }

    fun getBoolean(key: String): Boolean? =
        PreferenceManager.getDefaultSharedPreferences(context).let {
            if (it.contains(key)) it.getBoolean(key, false) else null
        }

    fun remove(key: String): Unit? =
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.run {
            remove(key)
            apply()
        }

}
