/*
 * No-connection error event that exposes the given underlying failure, if any, as its cause.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class WebSocketClosedError(
    override val cause: Throwable? = null
) : ErrorEvent(
    getString(R.string.no_connection)
)
