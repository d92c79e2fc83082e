/*
 * Helpers for null-safe comparison, UUID string checks and Android SDK version gates.
 */
package com.obtavan.netnanny

import android.os.Build
import java.util.UUID

fun <T> Comparable<T>?.greater(other: T): Boolean {
    return this != null && compareTo(other) > 0
}

fun String.isUUID(): Boolean {
    // Any parse exception from UUID.fromString becomes false.
    return runCatching {
        UUID.fromString(this)
        true
    }.getOrDefault(false)
}

fun hasSDK(version: Int) = Build.VERSION.SDK_INT >= version
