/*
 * Adapts an optional Android Bundle to the ModelState reader and writer interfaces so saved state
 * can be read and written by key. Both views share the one bundle given at construction. Reads
 * return null when the bundle is null or lacks the key, while writes require a non-null bundle.
 */
package com.obtavan.netnanny.system

import android.os.Bundle

class BundleState(val bundle: Bundle?) {

    val reader: ModelState.Reader = Reader()
    val writer: ModelState.Writer = Writer()

    private inner class Reader : ModelState.Reader {

        override fun getBoolean(key: String): Boolean? {
            // The containsKey check tells a missing key apart from a stored default such as false
            // or 0, which getBoolean alone would return.
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getBoolean(key)
        }

        override fun getInt(key: String): Int? {
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getInt(key)
        }

        override fun getLong(key: String): Long? {
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getLong(key)
        }

        override fun getDouble(key: String): Double? {
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getDouble(key)
        }

        override fun getString(key: String): String? {
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getString(key)
        }

        override fun getStringArray(key: String): Array<String>? {
            return bundle.takeIf { it?.containsKey(key) ?: false }?.getStringArray(key)
        }

    }

    private inner class Writer : ModelState.Writer {

        /**
         * Each setter force-unwraps the bundle, so writing through a BundleState built with null
         * throws a NullPointerException.
         */
        override fun set(key: String, value: Boolean) = bundle!!.putBoolean(key, value)

        override fun set(key: String, value: Int) = bundle!!.putInt(key, value)

        override fun set(key: String, value: Long) = bundle!!.putLong(key, value)

        override fun set(key: String, value: Double) = bundle!!.putDouble(key, value)

        override fun set(key: String, value: String) = bundle!!.putString(key, value)

        override fun set(key: String, value: Array<String>) = bundle!!.putStringArray(key, value)

    }

}
