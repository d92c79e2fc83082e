/*
 * Filtering actions with their wire strings; ALERT is sent as "warn".
 */
package com.obtavan.netnanny.core.model

enum class ContentAction(val string: String) {
    ALLOW("allow"),
    ALERT("warn"),
    BLOCK("block"),
    INACTIVE(""),
    PROTECT("protect");

    /**
     * Swaps ALLOW and BLOCK; the other actions return themselves.
     */
    fun not(): ContentAction {
        return when (this) {
            ALLOW -> BLOCK
            BLOCK -> ALLOW
            ALERT -> ALERT
            INACTIVE -> INACTIVE
            PROTECT -> PROTECT
        }
    }
}
