/*
 * Event kinds, each paired with its lowercase string form.
 */
package com.obtavan.netnanny.core.model

enum class EventType(val string: String) {
    BLOCK("block"),
    SEARCH("search"),
    WARN("warn")
}
