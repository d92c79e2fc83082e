/*
 * Declares typed key-value access for saved state. Readers return null for absent keys, and
 * writers use the set operator, so callers can write writer[key] = value.
 */
package com.obtavan.netnanny.system

interface ModelState {

    interface Writer {
        operator fun set(key: String, value: Boolean)
        operator fun set(key: String, value: Int)
        operator fun set(key: String, value: Long)
        operator fun set(key: String, value: Double)
        operator fun set(key: String, value: String)
        operator fun set(key: String, value: Array<String>)
    }

    interface Reader {
        fun getBoolean(key: String): Boolean?
        fun getInt(key: String): Int?
        fun getLong(key: String): Long?
        fun getDouble(key: String): Double?
        fun getString(key: String): String?
        fun getStringArray(key: String): Array<String>?
    }

}
