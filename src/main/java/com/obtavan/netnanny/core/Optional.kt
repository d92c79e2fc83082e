package com.obtavan.netnanny.core

/**
 * A value that may be null, for Rx streams, which cannot carry null.
 */
class Optional<T>(val value: T?) {
    companion object {
        fun <T> empty() = Optional<T>(null)
    }
}

/**
 * Wraps any value, null included, so a stream can carry it.
 */
fun <T> T?.asOptional() = Optional(this)
