package com.obtavan.netnanny.core

import java.util.Calendar

/**
 * The current moment, on the server's clock when synced; toString gives it as a server date string.
 */
class Today(synced: Boolean = false) {

    /**
     * With synced set, the moment is shifted to the server's clock once, at construction.
     */
    private val calendar = Calendar.getInstance().apply { if (synced) syncWithServer() }

    fun decreaseDays(days: Int) = apply { calendar.add(Calendar.DATE, -days) }

    override fun toString() = calendar.timeInMillis.toServerDateString()
}
